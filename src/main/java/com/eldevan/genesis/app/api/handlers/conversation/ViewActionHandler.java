/*
 * Declares the callbacks for viewing an action: one receives the video URL on success, and one
 * receives the case where the action cache cannot be read.
 */
package com.eldevan.genesis.app.api.handlers.conversation;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;

public abstract class ViewActionHandler extends BasicHandler implements LoggedInHandler
{
	public abstract void handleSuccess(String videoUrl);
	
	public abstract void handleCannotReadFromActionCacheException();
}

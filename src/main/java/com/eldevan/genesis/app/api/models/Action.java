/*
 * Defines the read-only view of a captured photo or video item, with its id, type, caption, sender
 * text and age string.
 */
package com.eldevan.genesis.app.api.models;

import android.content.Context;

import java.io.Serializable;

public interface Action extends Serializable {
	public String getActionId();

	public ActionType getActionType();

	public String getCreatedTimedelta(Context context);

	public String getSenderDisplayString();

	public String getCaptionText();

	public boolean isWorldwide();
}

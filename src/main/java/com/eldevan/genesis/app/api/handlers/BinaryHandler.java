package com.eldevan.genesis.app.api.handlers;

/**
 * This handler is to be used with responses that will deliver binary data to the
 * application.
 * 
 */
public abstract class BinaryHandler extends BasicHandler implements LoggedInHandler {

    /**
     * Success callback for responses that carry binary data rather than a parsed model.
     */
    public abstract void handleSuccess(final byte[] bytes);
    
}

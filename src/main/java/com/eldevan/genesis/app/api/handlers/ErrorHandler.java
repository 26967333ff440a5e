package com.eldevan.genesis.app.api.handlers;

import java.util.EnumSet;

/**
 * This class contains a method used to handle any known errors present in the response.
 * 
 */
public interface ErrorHandler<T extends Enum<T>> {

    /**
     * Several codes can arrive together. Because they come as an EnumSet, a repeated code appears
     * once.
     */
    void handleErrors(final EnumSet<T> errors);

}

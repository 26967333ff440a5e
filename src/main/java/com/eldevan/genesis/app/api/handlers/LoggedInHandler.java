package com.eldevan.genesis.app.api.handlers;

/**
 * This class is used as a "tagging" interface for requests that require the user to
 * be currently logged in to make.
 * 
 */
public interface LoggedInHandler {

}

/*
 * Fixed username, display name and Contact for one built-in account, shared as static fields.
 */
package com.eldevan.genesis.app.utils;

import com.eldevan.genesis.app.api.models.Contact;

public final class Hootini {

    private Hootini() {
    }
    
    public static String USERNAME = "hootini";
    public static String DISPLAY_NAME = "Hootini";
    public static Contact CONTACT = new Contact(USERNAME, DISPLAY_NAME);
}

/*
 * Lists the contexts a sample frame can be requested for, each paired with the string used in the
 * request.
 */
package com.eldevan.genesis.app.api.models;

public enum SampleFrameContext {
    STREAM("stream"),
    ACTION_CONTEXT("action_context"),
    ;
    
    private final String requestVal;

    private SampleFrameContext(String requestVal) {
        this.requestVal = requestVal;
    }

    public String getRequestVal() {
        return requestVal;
    }

}

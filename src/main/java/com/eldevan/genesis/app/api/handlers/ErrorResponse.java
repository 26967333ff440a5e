package com.eldevan.genesis.app.api.handlers;

import java.util.EnumSet;

/**
 * A response that can also carry an "errors" array. The set is null when the JSON has no
 * "errors" field.
 */
public abstract class ErrorResponse<T, E extends Enum<E>> extends Response<T> {

    private final EnumSet<E> errors;

    protected ErrorResponse(boolean okay, T data, EnumSet<E> errors) {
        super(okay, data);
        this.errors = errors;
    }

    public EnumSet<E> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [okay=" + isOkay() + ", data=" + getData()
                + ", errors=" + errors + "]";
    }

}

package com.eldevan.genesis.app.api.handlers;

/**
 * Base of every API response: the "okay" flag and the "data" payload. Subclasses bind both
 * through their own Jackson creators.
 */
public abstract class Response<T> {

    private final boolean okay;
    private final T data;

    protected Response(boolean okay, T data) {
        this.okay = okay;
        this.data = data;
    }

    public boolean isOkay() {
        return okay;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [okay=" + okay + ", data=" + data + "]";
    }

}

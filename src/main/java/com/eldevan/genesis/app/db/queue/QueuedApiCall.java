package com.eldevan.genesis.app.db.queue;

/** Something that is supposed to make its way to the API sometime later. */
public abstract class QueuedApiCall {
}

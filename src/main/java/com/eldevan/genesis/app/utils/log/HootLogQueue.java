/*
 * Buffers log events in memory and hands them to the API client in batches. Any thread can add
 * events through enqueue, and maybeFlushQueue decides whether enough events have built up, or
 * enough time has passed, to drain one batch and pass it to HootApiClient.queueLogEventsFlush. One
 * process-wide instance is shared through getInstance.
 */
package com.eldevan.genesis.app.utils.log;

import android.content.Context;

import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.models.HootLogEvent;

import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public final class HootLogQueue {

    /**
     * A flush is only considered once at least this many events are waiting.
     */
    private static final int MIN_BATCH_SIZE = 20;
    /**
     * Most events drained per flush; reaching this count also forces a flush without waiting for
     * the timer.
     */
    private static final int BATCH_SIZE = 100;
    private static final int FLUSH_TIME_MINUTES = 15;

    private static final HootLogger Log = HootLogger.forClass(HootLogQueue.class);
    /**
     * Created lazily by the first getInstance call.
     */
    private static HootLogQueue INSTANCE = null;

    private final Context context;
    private final BlockingQueue<HootLogEvent> queuedEvents;
    private Date lastFlush;

    private HootLogQueue(Context context){
        queuedEvents = Queues.newLinkedBlockingQueue();
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The context of the first call builds the queue, and later calls ignore theirs. The method is
     * synchronized so two threads cannot each build an instance.
     */
    public static synchronized HootLogQueue getInstance(Context context){
        if(INSTANCE == null){
            INSTANCE = new HootLogQueue(context);
        }
        return INSTANCE;
    }

    public void enqueue(Date dateLogged, int level, String tag, String message){
        // The queue is unbounded, so this never blocks and never flushes by itself.
        queuedEvents.add(new HootLogEvent(dateLogged, level, tag, message));
    }

    public synchronized void maybeFlushQueue(){
        if(queuedEvents.size() >= MIN_BATCH_SIZE){
            Date now = new Date();
            // Example: 30 queued events with the last flush 10 minutes ago do nothing, and at 16
            // minutes (over 900000 ms) they flush. 100 or more queued events flush at once, as
            // does the first call to reach 20.
            if(queuedEvents.size() >= BATCH_SIZE
               || lastFlush == null
               || now.getTime() - lastFlush.getTime() > TimeUnit.MILLISECONDS.convert(FLUSH_TIME_MINUTES, TimeUnit.MINUTES)){
                flushQueue();
                // Set after the flush, so the 15-minute window counts from the batch just sent.
                lastFlush = now;
            }
        }
    }

    private void flushQueue(){
        List<HootLogEvent> logEventBatch = Lists.newArrayList();
        // Takes at most 100 events, so anything beyond that waits for a later call.
        queuedEvents.drainTo(logEventBatch, BATCH_SIZE);
        if(!logEventBatch.isEmpty()){
            // Log is a HootLogger, so when sending is on this message is itself enqueued into this
            // same queue.
            Log.d("Flushing: " + logEventBatch.size() + " log events.");
            HootApiClient.queueLogEventsFlush(context, logEventBatch);
        }
    }
}

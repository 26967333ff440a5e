/*
 * Wraps android.util.Log with a per-class tag and can also copy each message into the shared
 * HootLogQueue for upload. Each level method writes to logcat and then calls maybeSendLog, which
 * enqueues the event only when sending is on. Verbose and debug reach logcat only when
 * logBelowInfo is set, and the constructor fixes it to false. configureLogSending has to run
 * before sending works, because it supplies the queue, and since the flags are static, one call
 * affects every logger. Crashlytics forwarding is separate and depends only on the environment
 * check.
 */
package com.eldevan.genesis.app.utils.log;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Throwables;
import com.eldevan.genesis.app.api.HootEnvironment;

import java.util.Date;

public final class HootLogger {

    /**
     * Simple class name, used as both the logcat tag and the tag on uploaded events.
     */
    private final String TAG;
    private final boolean logBelowInfo;

    /**
     * Both statics are volatile so a configureLogSending call on one thread is seen by loggers on
     * every thread.
     */
    private static volatile boolean sendLogs = false;
    private static volatile HootLogQueue hootLogQueue;

    private HootLogger(Class<?> clazz){
        TAG = clazz.getSimpleName();
        logBelowInfo = false;
    }

    public static HootLogger forClass(Class<?> clazz){
        return new HootLogger(clazz);
    }

    /**
     * The queue is assigned before the volatile flag, so any thread that reads sendLogs as true
     * also sees the queue.
     */
    public static void configureLogSending(Context context, boolean sendLogs){
        HootLogger.hootLogQueue = HootLogQueue.getInstance(context);
        HootLogger.sendLogs = sendLogs;
    }

    public void toCrashlytics(String logMessage){
        if(HootEnvironment.crashlyticsEnabled()){
            Crashlytics.log(logMessage);
        }
    }

    public void toCrashlytics(Throwable t){
        if(HootEnvironment.crashlyticsEnabled()){
            Crashlytics.logException(t);
        }
    }

    /**
     * Even when nothing is printed to logcat, the message still goes to the upload queue if
     * sending is on.
     */
    public void v(String msg){
        if(logBelowInfo) Log.v(TAG, msg);
        maybeSendLog(Log.VERBOSE, msg);
    }

    public void v(String msg, Throwable t){
        if(logBelowInfo) Log.v(TAG, msg, t);
        maybeSendLog(Log.VERBOSE, msg, t);
    }

    public void d(String msg){
        if(logBelowInfo) Log.d(TAG, msg);
        maybeSendLog(Log.DEBUG, msg);
    }

    public void d(String msg, Throwable t){
        if(logBelowInfo) Log.d(TAG, msg, t);
        maybeSendLog(Log.DEBUG, msg, t);
    }

    public void i(String msg){
        Log.i(TAG, msg);
        maybeSendLog(Log.INFO, msg);
    }

    public void i(String msg, Throwable t){
        Log.i(TAG, msg, t);
        maybeSendLog(Log.INFO, msg, t);
    }

    public void w(String msg){
        Log.w(TAG, msg);
        maybeSendLog(Log.WARN, msg);
    }

    public void w(String msg, Throwable t){
        Log.w(TAG, msg, t);
        maybeSendLog(Log.WARN, msg, t);
    }

    public void e(String msg){
        Log.e(TAG, msg);
        maybeSendLog(Log.ERROR, msg);
    }

    public void e(String msg, Throwable t){
        Log.e(TAG, msg, t);
        maybeSendLog(Log.ERROR, msg, t);
    }

    public void wtf(String msg){
        Log.wtf(TAG, msg);
        maybeSendLog(Log.ASSERT, msg);
    }

    public void wtf(String msg, Throwable t){
        Log.wtf(TAG, msg, t);
        maybeSendLog(Log.ASSERT, msg, t);
    }

    private void maybeSendLog(int priority, String logMessage){
        if(sendLogs){
            hootLogQueue.enqueue(new Date(), priority, TAG, logMessage);
        }
    }

    /**
     * The stack trace is appended after a newline, so message and trace travel as one event. This
     * string is built even when sending is off.
     */
    private void maybeSendLog(int priority, String logMessage, Throwable t){
        maybeSendLog(priority, logMessage + "\n" + Throwables.getStackTraceAsString(t));
    }
}

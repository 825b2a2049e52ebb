package com.tencent.teg.network.request;

import android.os.SystemClock;

import com.tencent.teg.network.RequestQueue;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.network.retry.DefaultRetryRule;
import com.tencent.teg.network.retry.RetryRule;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * One request on the long connection. Requests are sent by priority, highest first, then in the
 * order they were added; each keeps a trail of events that is logged when it finishes.
 *
 * @param <T> the type of the answer handed to its Listener.
 */
public abstract class Request<T> implements Comparable<Request<T>> {
    private final String tag;
    private final Priority priority;
    private final int command;
    private final Listener<T> listener;
    private final ErrorListener errorListener;
    private final List<String> events = new ArrayList<String>();
    private RetryRule retryRule;
    private long reqBirthTime;
    private int seq;
    private RequestQueue sendQueue;
    private volatile boolean canceled;
    private volatile boolean respHandled;

    /**
     * @param command 0 delivers the callbacks on the worker pool, above 0 on the main thread.
     */
    protected Request(String tag, Priority priority, int command, Listener<T> listener,
                      ErrorListener errorListener) {
        this.tag = tag;
        this.priority = priority;
        this.command = command;
        this.listener = listener;
        this.errorListener = errorListener;
        renew();
    }

    /** Requests with one cache key are sent one at a time. */
    public abstract String getCacheKey();

    /** Matched against CResponse.getMessageId(). */
    public abstract long getMessageId();

    /** The bytes to send. */
    public abstract byte[] getTcpData();

    /**
     * Makes a reused request (the connect or heartbeat pack) new again.
     */
    public void rebuild() {
        renew();
    }

    private void renew() {
        reqBirthTime = SystemClock.elapsedRealtime();
        retryRule = new DefaultRetryRule(ConstantUtil.INSTANTCE.getTcpRequestTimeout(),
                ConstantUtil.INSTANTCE.getTcpMaxRetries(), ConstantUtil.INSTANTCE.getTcpBackoffFactor());
        canceled = false;
        respHandled = false;
        synchronized (events) {
            events.clear();
        }
    }

    public String getTag() {
        return tag;
    }

    public Priority getPriority() {
        return priority;
    }

    public int getCommand() {
        return command;
    }

    public int getTimeoutMs() {
        return retryRule.getCurrentTimeout();
    }

    public RetryRule getRetryRule() {
        return retryRule;
    }

    public long getReqBirthTime() {
        return reqBirthTime;
    }

    public void setReqBirthTime(long reqBirthTime) {
        this.reqBirthTime = reqBirthTime;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setSendQueue(RequestQueue sendQueue) {
        this.sendQueue = sendQueue;
    }

    public void addEvent(String event) {
        synchronized (events) {
            events.add(event);
        }
    }

    public void finish(String event) {
        addEvent(event);
        synchronized (events) {
            Logger.debug("request %s finished: %s", getCacheKey(), events);
        }
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void respHandled() {
        respHandled = true;
    }

    public boolean isRespHandled() {
        return respHandled;
    }

    public void handleResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public void handleError(NetworkError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    @Override
    public int compareTo(Request<T> other) {
        if (priority != other.priority) {
            return other.priority.ordinal() - priority.ordinal();
        }
        return seq - other.seq;
    }
}

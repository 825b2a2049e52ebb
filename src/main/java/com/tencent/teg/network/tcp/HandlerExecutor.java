/*
 * Adapts an Android Handler to Executor, so work passed to execute runs on that handler's looper
 * thread. It also holds the delivery it was built for.
 */
package com.tencent.teg.network.tcp;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Runs each task on the given handler's thread.
 */
final class HandlerExecutor implements Executor {
    private final Handler handler;

    final ExecutorResponseDelivery delivery;

    HandlerExecutor(ExecutorResponseDelivery delivery, Handler handler) {
        this.delivery = delivery;
        this.handler = handler;
    }

    @Override
    public final void execute(Runnable command) {
        handler.post(command);
    }
}

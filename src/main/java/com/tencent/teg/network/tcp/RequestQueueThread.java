/*
 * Runs the timeout watchdog for queued TCP requests. It shares a send queue and a timeout queue
 * with TcpRequestQueue, and it wakes the selector thread so that thread can write. The thread
 * sleeps until the request at the head of the timeout queue reaches its deadline. It then either
 * retries the request by putting it back on both queues, or fails it through the client's IO
 * handler and reports the error chain. Connect and heartbeat requests are never retried; when they
 * time out, the channel is closed instead. Interrupts wake the thread, but they end it only once
 * requestStop has set the stop flag.
 */
package com.tencent.teg.network.tcp;

import android.os.Process;
import android.os.SystemClock;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.Request;
import com.tencent.teg.network.retry.RetryRule;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.Logger;
import com.tencent.teg.util.NetworkUtil;

import java.util.Queue;

public final class RequestQueueThread extends Thread {
    private Queue<Request<?>> sendQueue;
    private Queue<Request<?>> timeoutQueue;
    /**
     * Volatile so that run sees the flag when requestStop sets it from another thread.
     */
    private volatile boolean stopped = false;
    private SocketSelectorThread sender;
    private TcpRequestQueue manager;
    private TcpClient connection;

    public RequestQueueThread(TcpRequestQueue manager) {
        this.manager = manager;
        this.sendQueue = manager.getPendingQueue();
        this.timeoutQueue = manager.getSortedQueue();
        this.sender = manager.getSelectorThread();
        this.connection = manager.getClient();
    }

    /**
     * The flag is set before the interrupt, so the catch in run already sees it as true and
     * returns.
     */
    public final void requestStop() {
        this.stopped = true;
        this.interrupt();
    }

    @Override
    public final void run() {
        // Raises this thread to Android's urgent-audio priority, one of the highest an app can
        // use.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        final Queue<Request<?>> sendQueue = this.sendQueue;
        final Queue<Request<?>> timeoutQueue = this.timeoutQueue;
        while (true) {
            try {

                /*
                 * 睡眠，直到有任务
                 */
                if (timeoutQueue.isEmpty() && sendQueue.isEmpty()) {
                    // An interrupt that came after the check above is handled as one that comes
                    // during the near-endless sleep below.
                    if (interrupted()) {
                        throw new InterruptedException();
                    }
                    Thread.sleep(Long.MAX_VALUE);
                    continue;
                }

                /*
                 * 检查网络是否可用
                 */
                if (!connection.isConnected()) {
                    // Every pending request is failed when the client reports no connection, but
                    // the loop still goes on to the timeout checks below.
                    NetworkError e = new NetworkError("network not reach");
                    manager.failAll(e);
                }

                /*
                 * 超时重发机制
                 */
                Request<?> request = null;
                // Only the head is examined, so a request behind it is not timed out until the
                // head leaves the queue; the earliest deadline must therefore sit at the head.
                while ((request = timeoutQueue.peek()) != null) {
                    // Remaining time is the deadline minus now. For example, a request born at
                    // 1000 ms with a 5000 ms timeout, checked at 4000 ms, gives 2000 ms of sleep.
                    long sleepTime = request.getTimeoutMs() - SystemClock.elapsedRealtime()
                            + request.getReqBirthTime();
                    if (sleepTime > 0) {

                        /*
                         * 唤醒select
                         */
                        sender.wakeupToWrite();
                        // The selector is woken first so it can send anything newly queued. A
                        // pending interrupt (a stop, or a new request) ends the sleep at once.
                        if (interrupted()) {
                            throw new InterruptedException();
                        }
                        /*
                         * 继续睡眠
                         */
                        Thread.sleep(sleepTime);
                        // After the sleep the head is peeked again, because a retry or a new
                        // request may have changed it.
                        continue;
                    }

                    /*
                     * timeout
                     */
                    String reportType;
                    Throwable e;

                    try {
                        // The request is removed before it is retried or failed, so it is handled
                        // once per deadline. Here sleepTime is zero or negative, for example -3
                        // when the request is 3 ms late.
                        timeoutQueue.remove(request);
                        NetworkError timeoutError = new NetworkError(request.getTag() + "timeOut , sleepTime:" + sleepTime,
                                null);

                        RetryRule retryRule = request.getRetryRule();
                        int timeoutMs = request.getTimeoutMs();
                        try {
                            // Connect and heartbeat tags go straight to the give-up handler below
                            // without consulting the retry rule.
                            if (!NetworkUtil.isEmpty(request.getTag())
                                    && (Constants.TCP_CONN.equals(request.getTag())
                                    || Constants.TCP_HEARTBEAT.equals(request.getTag()))) {

                                /*
                                 * tcp连接或心跳超时，不重试
                                 */
                                throw timeoutError;
                            }

                            /*
                             * 业务超时，重试
                             */
                            retryRule.retry(timeoutError);
                        }
                        catch (NetworkError giveUpError) {
                            // Every give-up, whether from the tag check or from retryRule
                            // throwing, logs an event and rethrows to the outer catch.
                            request.addEvent(String.format("%s-tcp-timeout-giveup [timeout=%s]",
                                    "", timeoutMs));
                            throw giveUpError;
                        }
                        request.addEvent(String.format("%s-tcp-retry [timeout=%s]", "",
                                timeoutMs));
                        // Resetting the birth time restarts the deadline. For example, a request
                        // retried at 9000 ms with timeoutMs 5000 next expires at 14000 ms.
                        request.setReqBirthTime(SystemClock.elapsedRealtime());
                        // The request goes back on the send queue to be written again and on the
                        // timeout queue to be watched again; continue then looks at the new head.
                        sendQueue.add(request);
                        timeoutQueue.add(request);
                        continue;
                    }
                    catch (NetworkError retryError) {
                        // Reached when retries run out, or when a connect or heartbeat request
                        // timed out.
                        reportType = Constants.REPORT_TYPE_PUBLISH;
                        e = retryError;
                    } catch (final Throwable t) {
                        reportType = Constants.REPORT_TYPE_PUBLISH;
                        // Any other throwable is wrapped, so the report loop below logs both the
                        // wrapper and its cause.
                        e = new NetworkError("other reason timeOut.", t);
                    }

                    // A request with any other non-empty tag is failed through the IO handler, as
                    // an untagged one is, but not reported, and leaves the inner loop.
                    if (!NetworkUtil.isEmpty(request.getTag())) {
                        // A connect timeout replaces the error and the report type, marks the
                        // client as heartbeating and closes the channel.
                        if (Constants.TCP_CONN.equals(request.getTag())) {

                            /*
                             * tcp连接超时，关闭连接，等待下次心跳
                             */
                            reportType = Constants.CONN_FAIL;
                            e = new NetworkError("connPack timeOut , close tcp , wait next heartbeat.");
                            request.finish("tcp-conn-timeout-close");
                            connection.markHeartbeating();
                            connection.closeChannel();
                        } else if (Constants.TCP_HEARTBEAT.equals(request.getTag())) {

                            /*
                             * tcp心跳超时，重连
                             */
                            reportType = "";
                            // A heartbeat timeout reports with an empty type, backs off the
                            // heartbeat, closes the channel and asks the manager to check the
                            // connection.
                            e = new NetworkError("heartPack timeOut , reconnect.");
                            request.finish("tcp-heartbeat-timeout-close");
                            connection.backoffHeartbeat();
                            connection.closeChannel();
                            manager.checkConnection();
                        }
                        else {
                            /*
                             * 其他标签的请求不上报，回到外层循环
                             */
                            connection.getIoHandler().finishWithError(request, (NetworkError) e);
                            // Returns to the outer loop, which re-checks the queues and the
                            // connection before timing out any further request.
                            break;
                        }
                    }
                    else {
                        /*
                         * 业务超时，放弃重试
                         */
                        connection.getIoHandler().finishWithError(request, (NetworkError) e);
                    }
                    // Each throwable in the cause chain is logged and reported with code 10107.
                    // The wrapped case above therefore gives two reports: the wrapper, then its
                    // cause.
                    while (e != null) {
                        Logger.printException(e, e.getMessage());
                        AndroidUtil.mqttReport(reportType, 10107, -1L, null,
                                -1L, e.getMessage(), e);
                        e = e.getCause();
                    }
                }
            }
            catch (InterruptedException e) {

                // With the flag clear, an interrupt only restarts the outer loop.
                if (stopped) {
                    return;
                }
            }
        }
    }
}

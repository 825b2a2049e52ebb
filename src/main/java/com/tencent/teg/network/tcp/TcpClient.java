/*
 * Owns one nonblocking TCP socket and its heartbeat. connect retries under the retry rule, tunes
 * the socket, registers it with the selector with a TcpIoHandler attached, and queues the connect
 * pack; until that pack is acked, only immediate-priority requests are sent. An exact alarm fires
 * HeartbeatReceiver, which calls heartbeat; heartbeat queues the heartbeat pack, adjusts the
 * interval and arms the next alarm. The flags are volatile because TcpIoHandler and
 * ConnPackAckHandler read or set them too. closeChannel clears the flags and drops the channel,
 * but does nothing while connect is running.
 */
package com.tencent.teg.network.tcp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.Request;
import com.tencent.teg.network.request.mqtt.MqttDataHandler;
import com.tencent.teg.network.retry.DefaultRetryRule;
import com.tencent.teg.network.retry.RetryRule;
import com.tencent.teg.network.tcp.race.Connector;
import com.tencent.teg.network.tcp.race.SocketConnector;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.Logger;
import com.tencent.teg.util.UalarmManager;
import com.tencent.teg.util.WakeLockUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * tcp封装.
 */
public final class TcpClient {

    private SocketChannel channel;

    TcpRequestQueue requestQueue;

    IDataHandler<?> dataHandler;

    private TcpIoHandler ioHandler;

    private Connector connector;

    Selector selector;

    private SelectionKey selectionKey;

    ResponseDelivery controlDispatcher;

    ResponseDelivery dataDispatcher;

    /**
     * Set by ConnPackAckHandler on ack and cleared by closeChannel; until it is true, TcpIoHandler
     * sends only immediate-priority requests and trySendHeartbeat queues no heartbeat.
     */
    volatile boolean connPackAcked = false;

    /**
     * Set by TcpIoHandler when an immediate-priority request goes out before the connect ack; it
     * lets readFromChannel read, and it lets trySendHeartbeat report success while connected.
     */
    volatile boolean immediateSendPending = false;

    private volatile boolean connected = false;

    /**
     * True for the whole of connect(); connect and closeChannel both return early while it is set,
     * so a running attempt is not torn down.
     */
    private volatile boolean connecting = false;

    /**
     * Raised by markHeartbeating and lowered each time heartbeat runs; it is read only through
     * isHeartbeating.
     */
    private volatile boolean heartbeating = false;

    private RetryRule retryPolicy;

    /**
     * Built once from the data handler and rebuilt before each re-queue, so every connection
     * queues the same request object.
     */
    private Request<?> connPack = null;

    private Request<?> heartbeatPack = null;

    /**
     * Alarm delay in milliseconds. heartbeat grows it by a tenth, and backoffHeartbeat cuts it to
     * two thirds. heartbeat resets it to the configured interval when it leaves the range checked
     * there.
     */
    private volatile int heartbeatMillis = Constants.DEFAULT_TCP_HEARTBEAT_INTERVAL;

    /**
     * Becomes non-null once the receiver is registered and the broadcast intent is made; it gates
     * that one-time setup in scheduleHeartbeat.
     */
    private PendingIntent heartbeatIntent;

    /**
     * A null handler falls back to MqttDataHandler. setRequestQueue must run before connect,
     * because connect and the TcpIoHandler constructor both read requestQueue.
     */
    public TcpClient(IDataHandler<?> dataHandler) throws Exception {
        if (dataHandler == null) {
            this.dataHandler = new MqttDataHandler();
        } else {
            this.dataHandler = dataHandler;
        }
        connector = new SocketConnector();
        retryPolicy = new DefaultRetryRule(
                ConstantUtil.INSTANTCE.getTcpConnectTimeout(),
                ConstantUtil.INSTANTCE.getTcpMaxRetries(),
                ConstantUtil.INSTANTCE.getTcpBackoffFactor()
        );
    }

    /**
     * Lets the retry rule decide whether to make another attempt. A normal return means try again
     * with the rule's updated timeout; a NetworkError it throws is logged with the last timeout
     * and rethrown, which ends connect's loop.
     */
    private void retryAfterError(String tag, NetworkError error) throws Exception {
        try {
            retryPolicy.retry(error);
        } catch (NetworkError e) {
            Logger.warn("%s-timeout-giveup [timeout=%s]", tag, retryPolicy.getCurrentTimeout());
            throw e;
        }
        Logger.debug("%s-retry [timeout=%s]", tag, retryPolicy.getCurrentTimeout());
    }

    /**
     * Returns true in two cases. The first is when the connect pack is acked and a channel exists,
     * in which case the single heartbeat request is queued unless it is already waiting. The
     * second is, before the ack, a connected socket that has already sent an immediate request.
     * Any exception from building or queueing yields false.
     */
    private boolean trySendHeartbeat() {
        boolean ret = false;
        try {
            if (!connPackAcked || channel == null) {
                if (connected && immediateSendPending) {
                    ret = true;
                }
            } else {
                ret = true;
                // Built lazily once; if building throws, the catch returns false and the field
                // stays null for the next try.
                if (heartbeatPack == null) {
                    heartbeatPack = dataHandler.getHeartBeatPack();
                }

                // Keeps the same heartbeat object from being queued twice while it is still in the
                // sorted queue; rebuild runs before each re-add.
                if (!requestQueue.getSortedQueue().contains(heartbeatPack)) {
                    heartbeatPack.rebuild();
                    requestQueue.add(heartbeatPack);
                }
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    public final TcpIoHandler getIoHandler() {
        return ioHandler;
    }

    /**
     * Control responses (command 0) go through the worker delivery and all others through the main
     * delivery, as TcpIoHandler dispatches them.
     */
    public final void setRequestQueue(TcpRequestQueue requestQueue) {
        this.requestQueue = requestQueue;
        dataDispatcher = requestQueue.getMainDelivery();
        controlDispatcher = requestQueue.getWorkerDelivery();
    }

    /**
     * Opens the selector lazily, and again whenever it has been closed, as connect's failure path
     * does.
     */
    public final synchronized Selector getSelector() throws Exception {
        if (selector == null) {
            selector = Selector.open();
        }

        if (selector != null && !selector.isOpen()) {
            selector = Selector.open();
        }
        return selector;
    }

    public final SelectionKey getSelectionKey() {
        return selectionKey;
    }

    public final boolean connect() {
        // A second caller during a running attempt gets true at once, without waiting for the
        // outcome.
        if (connecting) {
            return true;
        }

        // Runs before connecting is set, because closeChannel does nothing while connecting is
        // true; this drops any previous channel and clears the ack flags.
        closeChannel();
        connecting = true;
        try {
            // The wake lock is held across all retries and released in the outer finally.
            WakeLockUtil.acquire(AndroidUtil.context, "teg_tcp_connect");
            // Each connect starts with a fresh retry count and timeout.
            retryPolicy.reset();
            dataHandler.init();

            Throwable socketError = null;
            while (true) {
                try {
                    Logger.debug("TCP connecting %s", retryPolicy.getCurrentRetryCount());
                    // The handler is reused across attempts; reset clears its buffers so no bytes
                    // from an earlier socket carry over.
                    if (ioHandler == null) {
                        ioHandler = new TcpIoHandler(this);
                    } else {
                        ioHandler.reset();
                    }
                    // Each attempt uses the retry rule's current timeout, which retryAfterError
                    // may change between attempts.
                    channel = connector.connect(retryPolicy.getCurrentTimeout());
                    if (channel == null) {
                        throw new ConnectException("no useable network");
                    }
                    channel.socket().setTcpNoDelay(false);
                    channel.socket().setKeepAlive(true);
                    channel.socket().setSoTimeout(ConstantUtil.INSTANTCE.getTcpReadTimeout());

                    // These tuning calls are best effort: a failure is logged and the connection
                    // goes ahead.
                    try {
                        channel.socket().setPerformancePreferences(3, 2, 1);
                        // Each buffer is half its configured size, but no less than 16384. For
                        // example, a setting of 65536 gives 32768, and a setting of 16384 gives
                        // 8192, which is raised to 16384.
                        channel.socket().setReceiveBufferSize(ConstantUtil.INSTANTCE.getTcpReadBufferSize() / 2 < 16384 ? 16384 : ConstantUtil.INSTANTCE.getTcpReadBufferSize() / 2);
                        channel.socket().setSendBufferSize(ConstantUtil.INSTANTCE.getTcpWriteBufferSize() / 2 < 16384 ? 16384 : ConstantUtil.INSTANTCE.getTcpWriteBufferSize() / 2);
                        channel.socket().setTrafficClass(ConstantUtil.INSTANTCE.getTcpTrafficClass());
                    } catch (Throwable e) {
                        Logger.error(e, "set RecvBuffer or SendBuffer failed!");
                    }

                    // A channel must be in nonblocking mode before it can be registered with a
                    // selector.
                    channel.configureBlocking(false);
                    selector = getSelector();
                    // Waking the selector first lets register go ahead, since register can block
                    // while another thread sits in select on the same selector.
                    selector.wakeup();
                    // Registers for both read and write readiness, with the ioHandler attached so
                    // the selector's user can reach it from the key.
                    selectionKey = channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, ioHandler);

                    // Set only after registration succeeds, so the finally below closes the
                    // selector and channel after any earlier failure.
                    connected = true;
                    Logger.debug("TcpClient connected");
                    // Interrupting the selector thread makes a blocking select return, so the new
                    // key is picked up.
                    if (!requestQueue.getSelectorThread().isInterrupted()) {
                        requestQueue.getSelectorThread().interrupt();
                    }
                    // The connect pack is built once with an ack handler bound to this client. Key
                    // 0 of startTimes records when it was queued, and ConnPackAckHandler reports
                    // the elapsed time.
                    if (connPack == null) {
                        connPack = dataHandler.getConnPack(new ConnPackAckHandler(this));
                    }
                    // The pack is queued only if it is not already waiting, and the start time is
                    // stamped only when it is queued.
                    if (!requestQueue.getSortedQueue().contains(connPack)) {
                        connPack.rebuild();
                        requestQueue.add(connPack);
                        AndroidUtil.startTimes.put(0L, SystemClock.elapsedRealtime());
                    }
                    Logger.debug("TCP send connPack");
                    return true;
                } catch (IOException ioException) {
                    // Each failure is wrapped in a NetworkError so the finally can report its
                    // cause chain and pass it to the retry rule.
                    socketError = new NetworkError("socket connect io error", ioException);
                } catch (Throwable e) {
                    socketError = new NetworkError("socket connect unknow error", e);
                } finally {
                    // Each error in the cause chain is reported, and that walk leaves socketError
                    // null for the next attempt.
                    NetworkError attemptError = (NetworkError) socketError;
                    if (socketError != null) {
                        // Walks from the wrapper through each cause and reports one event per
                        // link; a wrapped IOException therefore gives at least two reports.
                        for (; socketError != null; socketError = socketError.getCause()) {
                            AndroidUtil.mqttReport(Constants.TCP_CONNECT_REPORT, 10000, -1, null, -1, socketError.getMessage(), socketError);
                        }
                    }
                    // A failed attempt also closes the selector; getSelector reopens it on the
                    // next try.
                    if (!connected && selector != null) {
                        selector.close();
                    }
                    if (!connected && channel != null) {
                        channel.close();
                        channel = null;
                    }
                    // A failed attempt, once reported and closed, either returns from
                    // retryAfterError and loops again, or throws and leaves the loop.
                    if (attemptError != null) {
                        // An exception thrown here leaves the loop and reaches the outer catch.
                        retryAfterError(attemptError.getMessage(), attemptError);
                    }
                }
            }
        } catch (Throwable e) {
            // Giving up, or any other error, fails every queued request with that cause.
            requestQueue.failAll(e);
        } finally {
            // Runs after a successful return as well as after a failure, so the heartbeat alarm is
            // always rearmed once an attempt ends.
            scheduleHeartbeat();
            connecting = false;
            WakeLockUtil.release("teg_tcp_connect");
        }
        // Reached only through the outer catch; a successful attempt returns true from inside the
        // loop.
        return false;
    }

    public final void closeChannel() {
        // Ignored while connect runs, so a close from another thread cannot drop a channel that is
        // still being set up.
        if (connecting) {
            return;
        }

        // Clearing these flags first stops TcpIoHandler from reading or sending ahead of the next
        // connect ack.
        connected = false;
        connPackAcked = false;
        immediateSendPending = false;
        try {
            final Selector curSelector = getSelector();
            if (selectionKey != null) {
                // Wakes any blocked select before cancelling, so the key is deregistered on the
                // next selection.
                curSelector.wakeup();
                selectionKey.cancel();
            }
            if (channel != null) {
                channel.close();
            }
        } catch (Throwable e) {
            Logger.warn("TCP close exception", e);
        } finally {
            // Nulled even when closing threw, so later calls see no channel or key.
            channel = null;
            selectionKey = null;
        }
    }

    /**
     * Entry point for the alarm, run by HeartbeatReceiver; it ends by arming the next alarm.
     */
    public final void heartbeat() {
        try {

            WakeLockUtil.acquire(AndroidUtil.context, "teg_tcp_heartbeat");
            boolean result = trySendHeartbeat();
            Logger.debug("TCP heartbeating , %s", result ? "heartPack sended" : "tcp reconnect");
            heartbeating = false;
            // If no heartbeat went out, the selector is woken, or its thread is interrupted when
            // the selector cannot be obtained, so the selector thread stops waiting.
            if (!result) {
                try {
                    getSelector().wakeup();
                } catch (Exception e) {
                    if (!requestQueue.getSelectorThread().isInterrupted()) {
                        requestQueue.getSelectorThread().interrupt();
                    }
                }
            }
            // Example: 60000 ms becomes 66000 ms after one success, and it keeps growing by a
            // tenth on each success until the range check below resets it.
            if (result) {
                // 成功后减小发送频率
                heartbeatMillis += (heartbeatMillis / 10);
            }

            // 超出允许范围时回到默认心跳间隔
            if (heartbeatMillis < ConstantUtil.getUploadNetworkLevel() || heartbeatMillis >= ConstantUtil.getDefaultNetworkLevel()) {
                // Any value below ConstantUtil's upload network level, or at or above its default
                // network level, falls back to the configured TCP heartbeat interval.
                heartbeatMillis = ConstantUtil.INSTANTCE.getTcpHeartbeatInterval();
            }

            Logger.debug("TCP heartbeating , the current tcpHeartSecond : %d s!", heartbeatMillis / 1000);

            scheduleHeartbeat();
        } finally {
            WakeLockUtil.release("teg_tcp_heartbeat");
        }
    }

    /**
     * Arms a one-shot exact alarm heartbeatMillis from now on the elapsed-realtime clock, which
     * does not wake a sleeping device; when it fires, it broadcasts the intent that
     * HeartbeatReceiver handles. Does nothing without AndroidUtil.context.
     */
    public final void scheduleHeartbeat() {
        if (AndroidUtil.context != null) {
            final Context context = AndroidUtil.context;
            try {
                // The receiver and PendingIntent are set up once. Each later setExact call with
                // the same PendingIntent replaces the pending alarm rather than adding a second
                // one.
                if (null == heartbeatIntent) {
                    context.registerReceiver(
                            new HeartbeatReceiver(this),
                            new IntentFilter("com.tencent.android.teg.tcp.heartbeatIntent")
                    );
                    heartbeatIntent = PendingIntent
                            .getBroadcast(context, 0, new Intent("com.tencent.android.teg.tcp.heartbeatIntent"),
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                }
                UalarmManager.getAlarmManager(AndroidUtil.context).setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + heartbeatMillis, heartbeatIntent);
            } catch (Throwable e) {
                Logger.error(e, "scheduleHeartbeat error");
            }
        }
    }

    public final boolean isConnected() {
        return connected;
    }

    public final boolean isHeartbeating() {
        return heartbeating;
    }

    /**
     * Only sets the flag; heartbeat clears it on its next run.
     */
    public final void markHeartbeating() {
        heartbeating = true;
    }

    /**
     * Shortens the interval to two thirds, dividing first: 60000 gives 40000, and 100 gives 66.
     * Returns the new value.
     */
    public final int backoffHeartbeat() {
        heartbeatMillis = heartbeatMillis / 3 * 2;
        return heartbeatMillis;
    }
}

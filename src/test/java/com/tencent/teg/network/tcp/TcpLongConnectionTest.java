/*
 * Runs the whole TCP long connection as AndroidUtil.start sets it up, against a PushServer on the
 * loopback address, and checks what the server's received queue gets and what request listeners
 * get. setUp saves a tcp config with a 1 s request timeout and one retry, turns log reports off
 * and points every host key at the server's port. tearDown stops the queue and the server and
 * clears AndroidUtil.tcpRequestQueue, since that static field would otherwise carry over into the
 * next test. The helpers poll the server for up to 10 s, run the main looper until a condition
 * holds, and move the Robolectric clock to pass timeouts or fire the heartbeat alarm.
 */
package com.tencent.teg.network.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;

import com.tencent.android.tpush.im.protocol.MqttMessage;
import com.tencent.android.tpush.im.protocol.wire.MqttConnect;
import com.tencent.android.tpush.im.protocol.wire.MqttExpand;
import com.tencent.android.tpush.im.protocol.wire.MqttPingReq;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPubRel;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.Priority;
import com.tencent.teg.network.request.Request;
import com.tencent.teg.network.request.mqtt.MqttRequest;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.Networks;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import pushserver.PushServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The long connection as an app starts it (AndroidUtil.start), against the stand-in push server.
 */
@RunWith(RobolectricTestRunner.class)
public class TcpLongConnectionTest {
    private Application app;
    private PushServer server;
    private TcpRequestQueue queue;
    /**
     * Every answer from listeners made by request(), in arrival order; copy-on-write because
     * listeners run on other threads while the test thread reads.
     */
    private final List<Object> answers = new CopyOnWriteArrayList<Object>();
    /**
     * The thread each answer was delivered on, at the same index as in answers.
     */
    private final List<Thread> answerThreads = new CopyOnWriteArrayList<Thread>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AndroidUtil.context = app;
        ConstantUtil.setLogReportOpen(0);
        // Version 1 of the tcp config: request timeout 1 (seconds, as the later 1.5 s clock
        // advances rely on) and one retry; clearing the cache makes the getters reread it.
        ConstantUtil.saveEnvVersion("tcp", env(), "1",
                "{\"tcp_default_request_timeout\":1,\"tcp_default_max_retries\":1}");
        ConstantUtil.INSTANTCE.clearJsonCache("tcp");
        server = new PushServer(0, -1).start();
        pointAt(server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        if (queue != null) {
            queue.stop();
        }
        AndroidUtil.tcpRequestQueue = null;
        server.stop();
    }

    private static String env() {
        return ConstantUtil.INSTANTCE.getCurrentEnv("tcp");
    }

    private static void pointAt(int port) throws Exception {
        String host = "127.0.0.1";
        ConstantUtil.INSTANTCE.updateConfig("teg_" + env() + "tcp", new JSONObject().put("cm", host).put("uc", host)
                .put("tc", host).put("cap", host).put("domain", host).put("port", String.valueOf(port)));
    }

    private void start(int appId) throws Exception {
        queue = AndroidUtil.start(app, appId);
    }

    /**
     * App id 7 is accepted by the server, unlike 0 in the refused tests; waiting for connPackAcked
     * means queued requests will be sent.
     */
    private void startAcked() throws Exception {
        start(7);
        await(() -> queue.getClient().connPackAcked);
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs what is posted to the main looper, where alarms and some listener calls land;
            // the sleep gives the socket threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Polls 100 ms at a time and drops every message of another type, so a later receive cannot
     * find what an earlier one skipped.
     */
    private <T extends MqttWireMessage> T receive(Class<T> type) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            MqttWireMessage message = server.received.poll(100, TimeUnit.MILLISECONDS);
            if (type.isInstance(message)) {
                return type.cast(message);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * NORMAL-priority request whose listener and error listener both record the answer and its
     * thread; command is passed to MqttRequest as the delivery command that picks the delivery
     * thread.
     */
    private MqttRequest request(MqttWireMessage message, String tag, int command) {
        return new MqttRequest(message, tag, Priority.NORMAL, command, new Listener<MqttWireMessage>() {
            @Override
            public void onResponse(MqttWireMessage response) {
                answerThreads.add(Thread.currentThread());
                answers.add(response);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {
                answerThreads.add(Thread.currentThread());
                answers.add(error);
            }
        });
    }

    /**
     * Expand packet with payload "hi" and app id 7 carrying the given command byte.
     */
    private MqttRequest expand(byte command, int deliveryCommand) throws Exception {
        return request(new MqttExpand("hi", 7, command), null, deliveryCommand);
    }

    /**
     * Binds a free port and closes it at once, so connecting there is refused unless something
     * else takes it meanwhile.
     */
    private static int closedPort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Fires the next alarm's PendingIntent, lets the main looper handle it, and returns how far
     * from now the following alarm is set, which is the interval the heartbeat chose.
     */
    private long fireHeartbeat() throws Exception {
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return alarms().peekNextScheduledAlarm().triggerAtTime - android.os.SystemClock.elapsedRealtime();
    }

    @Test
    public void connectPackAckLetsQueuedRequestsThrough() throws Exception {
        start(7);
        MqttConnect connect = receive(MqttConnect.class);
        // The connect pack carries the app id and the same config report that ConstantUtil builds.
        assertEquals(7, connect.appId);
        assertEquals(ConstantUtil.INSTANTCE.getReportConfigInfo(), connect.configInfo);
        await(() -> queue.getClient().isConnected());
        // Delivery command 0; the server sees the request with the message id it was given
        // locally.
        MqttRequest request = expand(MqttExpand.CMD_GET_STATUS, 0);
        queue.add(request);
        assertEquals(request.getMessageId(), receive(MqttExpand.class).getMessageId());
        assertTrue(queue.getClient().connPackAcked);
    }

    @Test
    public void refusedConnectPackKeepsRequestsUnsent() throws Exception {
        // App id 0 gets the connect pack refused; waiting for an empty sorted queue means that the
        // connect pack has been handled.
        start(0);
        receive(MqttConnect.class);
        await(() -> queue.getClient().isConnected() && queue.getSortedQueue().isEmpty());
        queue.add(expand(MqttExpand.CMD_GET_STATUS, 0));
        // Half a second with nothing reaching the server shows the request is held back, not just
        // slow.
        Thread.sleep(500);
        assertFalse(queue.getClient().connPackAcked);
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void answerReachesItsListenerOnTheThreadItsCommandPicks() throws Exception {
        startAcked();
        // Delivery command CMD_GET_TOPIC delivers the answer on the main looper's thread, and the
        // answer keeps the request's message id.
        MqttRequest onMain = expand(MqttExpand.CMD_GET_TOPIC, MqttExpand.CMD_GET_TOPIC);
        queue.add(onMain);
        await(() -> answers.size() == 1);
        assertEquals(Looper.getMainLooper().getThread(), answerThreads.get(0));
        MqttExpand ack = (MqttExpand) answers.get(0);
        assertEquals(onMain.getMessageId(), ack.getMessageId());
        assertEquals(MqttExpand.CMD_GET_TOPIC_ACK, ack.command);

        // Delivery command 0 delivers on the socket worker thread instead.
        queue.add(expand(MqttExpand.CMD_REGISTER, 0));
        await(() -> answers.size() == 2);
        assertTrue(answerThreads.get(1).getName().startsWith("SocketConnectWorker"));
    }

    @Test
    public void unansweredRequestIsRetriedThenGivenUp() throws Exception {
        startAcked();
        // Both requests use command 11 and are sent once; the second is tagged "business".
        MqttRequest request = expand((byte) 11, 0); // a command the server does not answer
        queue.add(request);
        queue.add(request(new MqttExpand("hi", 7, (byte) 11), "business", 0));
        receive(MqttExpand.class);
        receive(MqttExpand.class);
        // 1.5 s passes the 1 s timeout, so the untagged request is sent again with the same
        // message id.
        ShadowSystemClock.advanceBy(1500, TimeUnit.MILLISECONDS);
        assertEquals(request.getMessageId(), receive(MqttExpand.class).getMessageId());
        // Another 3 s uses up the single retry, and both listeners get a NetworkError.
        ShadowSystemClock.advanceBy(3000, TimeUnit.MILLISECONDS);
        await(() -> answers.size() == 2); // the tagged request is given up too
        assertTrue(answers.get(0) instanceof NetworkError);
        assertTrue(answers.get(1) instanceof NetworkError);
    }

    @Test
    public void requestAddedBeforeStartStartsTheQueue() throws Exception {
        // A queue built around a TcpClient and never started: adding a request must start it,
        // since the request still gets an answer.
        queue = new TcpRequestQueue(new TcpClient(null));
        queue.add(expand(MqttExpand.CMD_REGISTER, 0));
        await(() -> answers.size() == 1);
    }

    @Test
    public void connectPackTimeoutClosesTheChannel() throws Exception {
        // A ServerSocket that nobody accepts from: the TCP connect still completes through its
        // backlog, but no CONNACK ever comes back.
        ServerSocket silent = new ServerSocket(0);
        pointAt(silent.getLocalPort());
        start(7);
        // the connect pack's birth time is set before it is queued; "connected" comes first, and
        // the timeout closes nothing until connect() has ended by releasing its wake lock
        await(() -> queue.getClient().isConnected() && !queue.getSortedQueue().isEmpty()
                && !ShadowPowerManager.getLatestWakeLock().isHeld());
        // 1.5 s past the connect pack's birth time is beyond the 1 s timeout, so the channel must
        // close.
        ShadowSystemClock.advanceBy(1500, TimeUnit.MILLISECONDS);
        await(() -> !queue.getClient().isConnected());
        silent.close();
    }

    @Test
    public void heartbeatIntervalGrowsByATenthWithinItsBounds() throws Exception {
        startAcked();
        // After the first fire the next alarm is 198000 ms away, and the ping carries app id 7.
        assertEquals(198000, fireHeartbeat());
        assertEquals(7, receive(MqttPingReq.class).appId);
        // Waits until no request tagged TCP_HEARTBEAT is left in the sorted queue before firing
        // again.
        await(() -> {
            for (Request<?> request : queue.getSortedQueue()) {
                if (Constants.TCP_HEARTBEAT.equals(request.getTag())) {
                    return false;
                }
            }
            return true;
        });
        // Each fire sets the next interval a tenth longer: 198000 × 1.1 = 217800, then 217800 ×
        // 1.1 = 239580.
        assertEquals(217800, fireHeartbeat());
        assertEquals(239580, fireHeartbeat());
        // 263538 passes the upper bound (240 s on Robolectric's mobile network): back to the configured interval
        assertEquals(Constants.DEFAULT_TCP_MOBILE_HEART, fireHeartbeat());
    }

    @Test
    public void heartbeatTimeoutReconnects() throws Exception {
        startAcked();
        // Consumes the first connect pack, so the last receive can only match the reconnect's.
        receive(MqttConnect.class);
        // With pings unanswered, the heartbeat request times out 1 s after it is sent.
        server.answerPings = false;
        fireHeartbeat();
        receive(MqttPingReq.class);
        // 1.5 s later the client treats the connection as lost and connects again, sending a new
        // connect pack.
        ShadowSystemClock.advanceBy(1500, TimeUnit.MILLISECONDS);
        receive(MqttConnect.class);
    }

    @Test
    public void serverPacketsAreAnswered() throws Exception {
        startAcked();
        queue.add(expand(MqttExpand.CMD_PUBLISH, 0));
        receive(MqttExpand.class);
        // The client acknowledges the server's push with a PUBACK whose message id is 1.
        assertEquals(1, receive(MqttPubAck.class).getMessageId()); // the server's push

        // The client's own publish is followed by a PUBREL from the client with the same message
        // id as the request.
        MqttPublish publish = new MqttPublish("t", new MqttMessage(new byte[] {1}, 2, false), 7);
        MqttRequest request = request(publish, null, 0);
        queue.add(request);
        receive(MqttPublish.class);
        assertEquals(request.getMessageId(), receive(MqttPubRel.class).getMessageId());
    }

    @Test
    public void closedSocketIsReconnected() throws Exception {
        startAcked();
        receive(MqttConnect.class);
        // Dropping the connection from the server side makes the client reconnect and get
        // acknowledged again.
        server.closeClients();
        receive(MqttConnect.class);
        await(() -> queue.getClient().connPackAcked);
    }

    @Test
    public void savedOptimalAddressFirstThenTheRace() throws Exception {
        // On wifi a saved optimal address is tried first: that server gets the connect pack, and
        // the configured server gets nothing.
        Networks.wifi(app, "b1", 1f);
        PushServer optimal = new PushServer(0, -1).start();
        ConstantUtil.INSTANTCE.saveOptimalAddress(new InetSocketAddress("127.0.0.1", optimal.getPort()));
        start(7);
        assertTrue(optimal.received.poll(10, TimeUnit.SECONDS) instanceof MqttConnect);
        assertTrue(server.received.isEmpty());
        queue.stop();
        optimal.stop();

        // With the saved address on a refused port, the client falls back to the configured hosts
        // and saves the one that answered as the new optimal address.
        ConstantUtil.INSTANTCE.saveOptimalAddress(new InetSocketAddress("127.0.0.1", closedPort()));
        start(7);
        receive(MqttConnect.class);
        assertEquals(server.getPort(), ConstantUtil.INSTANTCE.getOptimalAddress().getPort());
    }

    @Test
    public void requestsWithOneCacheKeyShareTheAnswer() throws Exception {
        // Two requests with the same command and message id 99: only the first ("a") is sent, and
        // its answer goes to both listeners.
        startAcked();
        MqttExpand first = new MqttExpand("a", 7, MqttExpand.CMD_GET_STATUS);
        MqttExpand second = new MqttExpand("b", 7, MqttExpand.CMD_GET_STATUS);
        first.setMessageId(99);
        second.setMessageId(99);
        queue.add(request(first, null, 0));
        queue.add(request(second, null, 0));
        await(() -> answers.size() == 2);
        assertEquals("a", ((MqttExpand) answers.get(1)).payload);
        assertEquals("a", receive(MqttExpand.class).payload);
        // past the timeout (1 s) and its one retry: nothing is sent again, nor answered twice
        ShadowSystemClock.advanceBy(1500, TimeUnit.MILLISECONDS);
        // The real sleeps give the socket threads time to act on each clock jump; afterwards the
        // two answers and the empty server queue show that nothing was resent or answered twice.
        Thread.sleep(1200);
        ShadowSystemClock.advanceBy(3000, TimeUnit.MILLISECONDS);
        Thread.sleep(1200);
        assertEquals(2, answers.size());
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void cancelAllAndStop() throws Exception {
        start(0);
        // stop() closes nothing while connect() runs, which ends by releasing its wake lock
        await(() -> queue.getClient().isConnected() && !ShadowPowerManager.getLatestWakeLock().isHeld());
        String tag = "mine";
        MqttRequest mine = request(new MqttExpand("a", 7, MqttExpand.CMD_REGISTER), tag, 0);
        MqttRequest other = expand(MqttExpand.CMD_REGISTER, 0);
        queue.add(mine);
        queue.add(other);
        queue.cancelAll(tag);
        assertTrue(mine.isCanceled());
        assertFalse(other.isCanceled());

        TcpClient client = queue.getClient();
        // stop disconnects the client and clears the queue's client reference.
        queue.stop();
        assertFalse(client.isConnected());
        assertNull(queue.getClient());
        // checkConnection with no client must return without throwing.
        queue.checkConnection(); // as the selector thread may after stop(): nothing to check
        queue = null;
    }

    @Test
    public void stopWhileConnectingLeavesNoConnection() throws Exception {
        start(7);
        TcpClient client = queue.getClient();
        queue.stop();
        // stop right after start, while connecting may still run; once the selector thread ends,
        // within 10 s, no connection may be left.
        queue.getSelectorThread().join(10000);
        assertFalse(client.isConnected());
        queue = null;
    }

    @Test
    public void requestsFailWith10100WhileNotConnected() throws Exception {
        start(0); // the connect pack is refused, so requests stay unsent in both queues
        receive(MqttConnect.class);
        await(() -> queue.getClient().isConnected() && queue.getSortedQueue().isEmpty());
        queue.add(expand(MqttExpand.CMD_REGISTER, 0));
        // One request per delivery path: command 0 and CMD_REGISTER.
        queue.add(expand(MqttExpand.CMD_REGISTER, MqttExpand.CMD_REGISTER));
        server.stop(); // the reconnect fails and fails every request
        // Stopping the server makes the reconnect fail, and every queued request then fails with
        // code 10100.
        await(() -> answers.size() >= 2);
        // The wait and extra idle let any late answer arrive, so exactly two proves that each
        // request fails only once.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
        for (Object answer : answers) {
            assertEquals(10100, ((NetworkError) answer).getCode());
        }
    }

    @Test
    public void connectWakeLockIsReleased() throws Exception {
        startAcked();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        // The connect takes a wake lock with this tag and releases it once it is done.
        assertEquals("teg_tcp_connect", shadowOf(lock).getTag());
        await(() -> !lock.isHeld());
    }

    @Test
    public void connectivityChangeChecksTheRunningQueue() throws Exception {
        startAcked();
        // Moving to wifi and broadcasting a connectivity change makes the running queue check its
        // connection, which shows up as a ping at the server.
        Networks.wifi(app, "b1", 1f);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        receive(MqttPingReq.class);
    }

    @Test
    public void connectivityChangeAfterStopIsIgnored() throws Exception {
        startAcked();
        queue.stop();
        queue = null;
        // With no running queue, the broadcast must be handled without throwing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowModeStillSendsEveryRequest() throws Exception {
        startAcked();
        // Low mode is a static flag, so finally turns it back off for later tests; all three
        // requests must still be answered.
        AndroidUtil.isTcpLowMode = true;
        try {
            for (int i = 0; i < 3; i++) {
                queue.add(expand(MqttExpand.CMD_REGISTER, 0));
            }
            await(() -> answers.size() == 3);
        } finally {
            AndroidUtil.isTcpLowMode = false;
        }
    }
}

/*
 * Drives the client end to end on a Robolectric host. It writes the push server's host, port and
 * report URL into the config, starts the TCP queue and waits for the connection. It then sends two
 * MQTT EXPAND requests and fires a heartbeat, polling each time until its answer lands, and stops
 * the queue. Every wait goes through await, which runs the main looper between checks, because
 * answers of requests whose command is above 0 are delivered there.
 */
package com.tencent.teg.network.tcp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.tencent.android.tpush.im.protocol.wire.MqttExpand;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/**
 * The library's example, with Robolectric as the Android host: an app starts the long connection
 * against the push server given by -Dpush.host and -Dpush.port (the stand-in in stubs/), sends a
 * request, asks for a push, fires a heartbeat and stops. -Dpush.report names the report URL.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    /**
     * Used both to start the queue and inside every EXPAND packet this example builds.
     */
    private static final int APP_ID = 1001;

    @Test
    public void run() throws Exception {
        // In the README's order: the context, the config, the start, then requests once connected.
        Application app = RuntimeEnvironment.getApplication();
        // The connect pack reads the device id through this static context, so it is set before
        // start.
        AndroidUtil.context = app;
        // Each of the five host keys gets the same -Dpush.host value next to the port, and the
        // object is stored as the config of the current tcp environment.
        JSONObject hosts = new JSONObject().put("port", System.getProperty("push.port"));
        for (String list : new String[] {"cm", "uc", "tc", "cap", "domain"}) {
            hosts.put(list, System.getProperty("push.host"));
        }
        ConstantUtil.INSTANTCE.updateConfig("teg_" + ConstantUtil.INSTANTCE.getCurrentEnv("tcp") + "tcp", hosts);
        // Stores the report URL as version "1" of the current http environment.
        ConstantUtil.saveEnvVersion("http", ConstantUtil.INSTANTCE.getCurrentEnv("http"), "1",
                new JSONObject().put("http_report_url", System.getProperty("push.report")).toString());

        final TcpRequestQueue queue = AndroidUtil.start(app, APP_ID);
        // Requests are added only once the client reports connected; await gives up after ten
        // seconds.
        await(() -> queue.getClient().isConnected());
        System.out.println("[example] connected");

        // A one-slot array lets the anonymous listener hand its answer back to this method; null
        // means no answer yet.
        final MqttWireMessage[] answer = new MqttWireMessage[1];
        queue.add(expand("hello", MqttExpand.CMD_GET_STATUS, answer));
        await(() -> answer[0] != null);
        System.out.println("[example] EXPAND answer: " + answer[0] + " payload = " + ((MqttExpand) answer[0]).payload);

        // Cleared so the next wait sees the new answer and not the first one.
        answer[0] = null;
        queue.add(expand("push me", MqttExpand.CMD_PUBLISH, answer));
        await(() -> answer[0] != null);
        System.out.println("[example] push asked: " + answer[0] + " (the server shows the PUBACK)");

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long start = System.currentTimeMillis();
        // Fires the next scheduled alarm at once instead of at its time, then runs the main looper
        // so the work it posts gets done.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The heartbeat counts as done once no request tagged as the heartbeat is left in the
        // sorted queue.
        await(() -> {
            for (Request<?> request : queue.getSortedQueue()) {
                if (Constants.TCP_HEARTBEAT.equals(request.getTag())) {
                    return false;
                }
            }
            return true;
        });
        // Elapsed time is measured from just before the alarm fired.
        System.out.println("[example] heartbeat round trip: " + (System.currentTimeMillis() - start) + " ms");

        queue.stop();
        System.out.println("[example] stopped");
    }

    /**
     * Wraps an EXPAND packet with the given command, with a null tag. The same byte becomes the
     * request's command, which by the Request contract picks the thread its callbacks run on.
     */
    private static Request<MqttWireMessage> expand(String payload, byte command, final MqttWireMessage[] answer)
            throws Exception {
        return new MqttRequest(new MqttExpand(payload, APP_ID, command), null, Priority.NORMAL, command,
                new Listener<MqttWireMessage>() {
                    @Override
                    public void onResponse(MqttWireMessage response) {
                        answer[0] = response;
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(NetworkError error) {
                        System.out.println("[example] request failed: " + error);
                    }
                });
    }

    /** Runs the main looper (where answers of commands above 0 arrive) until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall-clock time; past it the wait fails instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no answer from the push server");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A short pause between checks so the loop does not spin hot between looper runs.
            Thread.sleep(20);
        }
    }
}

/*
 * STAND-IN, not the real push server (which can't be had here). A small server for this
 * machine's tests and example: it reads what the client sends with the project's own wire
 * classes and answers from what it read, printing one line for each packet in and out. With a
 * second port it also takes the client's reports over HTTP (POST) and prints each one.
 *
 * Run: java -cp target/classes:target/test-classes pushserver.PushServer <tcpPort> [<httpPort>]
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.android.tpush.im.protocol.MqttMessage;
import com.tencent.android.tpush.im.protocol.wire.MqttConnect;
import com.tencent.android.tpush.im.protocol.wire.MqttExpand;
import com.tencent.android.tpush.im.protocol.wire.MqttInputStream;
import com.tencent.android.tpush.im.protocol.wire.MqttPingReq;
import com.tencent.android.tpush.im.protocol.wire.MqttPingResp;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPubComp;
import com.tencent.android.tpush.im.protocol.wire.MqttPubRec;
import com.tencent.android.tpush.im.protocol.wire.MqttPubRel;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class PushServer {
	/** Every packet read from a client, in order. */
	public final BlockingQueue<MqttWireMessage> received = new LinkedBlockingQueue<MqttWireMessage>();
	/** Every report body taken over HTTP, in order. */
	public final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
	/** When false, PINGREQ gets no PINGRESP. */
	public volatile boolean answerPings = true;

	private final ServerSocket serverSocket;
	private final HttpServer httpServer;
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private final AtomicLong nextPushId = new AtomicLong();
	private Thread acceptor;

	/** Port 0 takes a free port; an httpPort below 0 runs no report receiver. */
	public PushServer(int port, int httpPort) throws IOException {
		serverSocket = new ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
		if (httpPort < 0) {
			httpServer = null;
			return;
		}
		httpServer = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), httpPort), 0);
		httpServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
				print("REPORT " + body);
				reports.add(body);
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public int getHttpPort() {
		return httpServer.getAddress().getPort();
	}

	public PushServer start() {
		if (httpServer != null) {
			httpServer.start();
		}
		acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						clients.add(socket);
						print("ACCEPT " + socket.getRemoteSocketAddress());
						Thread reader = new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}, "push-client");
						reader.setDaemon(true);
						reader.start();
					}
				} catch (IOException e) {
					print("STOPPED");
				}
			}
		}, "push-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		print("LISTEN tcp " + getPort() + (httpServer == null ? "" : " http " + getHttpPort()));
		return this;
	}

	/** Closes every client's socket, as a server that drops its connections. */
	public void closeClients() throws IOException {
		for (Socket socket : clients) {
			socket.close();
		}
		clients.clear();
	}

	/** A connection accepted while the listener closes is closed too. */
	public void stop() throws IOException, InterruptedException {
		serverSocket.close();
		acceptor.join();
		closeClients();
		if (httpServer != null) {
			httpServer.stop(0);
		}
	}

	private void serve(Socket socket) {
		try {
			MqttInputStream in = new MqttInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				MqttWireMessage message = in.readMqttWireMessage();
				print("IN " + message);
				received.add(message);
				answer(message, out);
			}
		} catch (Exception e) {
			print("CLOSED " + socket.getRemoteSocketAddress() + " " + e);
			clients.remove(socket);
		}
	}

	private void answer(MqttWireMessage message, OutputStream out) throws Exception {
		if (message instanceof MqttConnect) {
			MqttConnect connect = (MqttConnect) message;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(body);
			dos.writeByte(0);
			dos.writeByte(connect.appId > 0 ? 0 : 2);
			byte[] mid = (connect.mId == null ? "" : connect.mId).getBytes("UTF-8");
			dos.writeShort(mid.length);
			dos.write(mid);
			byte[] variable = body.toByteArray();
			// CONNACK with flag bit 0: a mid follows the return code.
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			packet.write(0x21);
			packet.write(MqttWireMessage.encodeMBI(variable.length));
			packet.write(variable);
			send(out, packet.toByteArray(), "CONNACK rc=" + variable[1] + " mid=" + connect.mId);
		} else if (message instanceof MqttPingReq) {
			if (answerPings) {
				send(out, new MqttPingResp());
			}
		} else if (message instanceof MqttPublish) {
			MqttPublish publish = (MqttPublish) message;
			if (publish.getMessage().getQos() == 1) {
				send(out, new MqttPubAck(publish));
			} else if (publish.getMessage().getQos() == 2) {
				send(out, new MqttPubRec(publish));
			}
		} else if (message instanceof MqttPubRel) {
			send(out, new MqttPubComp(message.getMessageId()));
		} else if (message instanceof MqttExpand) {
			MqttExpand request = (MqttExpand) message;
			if (request.command % 2 == 1 && request.command <= MqttExpand.CMD_GET_STATUS) {
				MqttExpand ack = new MqttExpand(request.payload, request.appId, (byte) (request.command + 1), (byte) 0);
				ack.setMessageId(request.getMessageId());
				send(out, ack);
				if (request.command == MqttExpand.CMD_PUBLISH) {
					MqttPublish push = new MqttPublish("push",
							new MqttMessage(request.payload == null ? new byte[0] : request.payload.getBytes("UTF-8"), 1, false),
							request.appId);
					push.setMessageId(nextPushId.incrementAndGet());
					send(out, push);
				}
			}
		}
	}

	private void send(OutputStream out, MqttWireMessage message) throws Exception {
		send(out, message.serialize(), message.toString());
	}

	private synchronized void send(OutputStream out, byte[] packet, String text) throws IOException {
		out.write(packet);
		out.flush();
		print("OUT " + text);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	private static void print(String line) {
		System.out.println("[push-server] " + line);
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : -1;
		new PushServer(port, httpPort).start();
		Thread.currentThread().join();
	}
}

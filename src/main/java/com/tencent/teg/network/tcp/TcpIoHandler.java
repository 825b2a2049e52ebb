/*
 * Moves bytes between one TcpClient's socket channel and its request queues. writeToChannel drains
 * the pending queue into writeStream and flushes it through a direct buffer, sending only
 * immediate-priority requests until the connect pack is acked. readFromChannel appends socket
 * bytes to readStream and lets the client's data handler parse whole messages, then matches each
 * one to requests in the sorted queue by tag or message ID. finishWithResponse, and
 * finishWithError for outside callers, take a request out of that queue, answer it and any
 * requests staged under the same cache key, and dispatch by command.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.io.StreamBuffer;
import com.tencent.teg.network.request.Priority;
import com.tencent.teg.network.request.Request;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.Logger;
import com.tencent.teg.util.NetworkUtil;

import java.io.InputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

final class TcpIoHandler {

    final TcpClient tcpClient;

    private StreamBuffer readStream;

    /**
     * The channel reads into this buffer through slice(), so the buffer's own position stays 0 and
     * get copies from the start.
     */
    private ByteBuffer readByteBuffer;

    private byte[] readBytes;

    /**
     * Holds encoded requests that have not yet been moved into writeByteBuffer.
     */
    private StreamBuffer writeStream;

    /**
     * Kept in read mode between calls; its remaining bytes are ones the channel has not yet
     * accepted.
     */
    private ByteBuffer writeByteBuffer;

    private byte[] writeBytes;

    private PriorityBlockingQueue<Request<?>> pendingQueue;

    /**
     * readFromChannel scans this queue for the requests each response answers; finishing a request
     * removes it from the queue.
     */
    private Queue<Request<?>> sortedQueue;

    /**
     * Maps a cache key to requests staged behind an in-flight request with that key; access is
     * guarded by synchronizing on the map.
     */
    private Map<String, Queue<Request<?>>> cacheKeyQueues;

    /**
     * Needs tcpClient.requestQueue already set, since the three queues come from it.
     */
    public TcpIoHandler(TcpClient tcpClient) {
        this.tcpClient = tcpClient;

        //initial input
        readByteBuffer = ByteBuffer.allocateDirect(ConstantUtil.INSTANTCE.getTcpReadBufferSize());
        // readStream is bounded to the read buffer size, and readFromChannel never reads more than
        // its remaining capacity.
        readStream = new StreamBuffer(ConstantUtil.INSTANTCE.getTcpReadBufferSize(), false);
        readBytes = new byte[ConstantUtil.INSTANTCE.getTcpReadBufferSize()];

        //initial output
        writeByteBuffer = ByteBuffer.allocateDirect(ConstantUtil.INSTANTCE.getTcpWriteBufferSize());
        writeStream = new StreamBuffer(-1, false);
        writeBytes = new byte[ConstantUtil.INSTANTCE.getTcpWriteBufferSize()];

        pendingQueue = tcpClient.requestQueue.getPendingQueue();
        sortedQueue = tcpClient.requestQueue.getSortedQueue();
        cacheKeyQueues = tcpClient.requestQueue.getInFlight();

        // Flipping the fresh buffer sets its limit to 0, so it starts with nothing left to send;
        // reset does the same.
        writeByteBuffer.flip();
    }

    /**
     * Also hands the same response to every request waiting on the same cache key, and removes
     * that entry and them from the timeout queue.
     */
    private void finishWithResponse(Request<?> req, CResponse<?> response) {
        sortedQueue.remove(req);

        deliverResponse(req, response);

        synchronized (cacheKeyQueues) {
            String cacheKey = req.getCacheKey();
            // Removing the entry under the lock gives its waiters to this call alone.
            Queue<Request<?>> waitingRequests = cacheKeyQueues.remove(cacheKey);
            if (waitingRequests != null) {

                // A staged request leaves the timeout queue with the answer; one already
                // answered (and so removed) gets nothing twice.
                for (Request<?> waiting : waitingRequests) {
                    if (sortedQueue.remove(waiting)) {
                        deliverResponse(waiting, response);
                    }
                }
                Logger.debug("Releasing %d waiting requests for cacheKey=%s.", waitingRequests.size(), cacheKey);
            }
        }
    }

    /**
     * Marks the request handled before posting, so readFromChannel skips it later and finishes it
     * instead of matching it.
     */
    private void deliverError(Request<?> request, NetworkError error) {
        request.addEvent("tcp-receive-complete");
        request.addEvent("tcp-parse-complete");
        request.respHandled();
        // Command 0 goes to the control dispatcher, which setRequestQueue takes from the worker
        // delivery; every other command goes to the main-delivery dispatcher.
        if (request.getCommand() == 0) {
            tcpClient.controlDispatcher.postError(request, error);
        } else {
            tcpClient.dataDispatcher.postError(request, error);
        }
    }

    private void deliverResponse(Request<?> request, CResponse<?> response) {
        request.addEvent("tcp-receive-complete");
        request.addEvent("tcp-parse-complete");
        request.respHandled();
        if (request.getCommand() == 0) {
            tcpClient.controlDispatcher.postResponse(request, response);
        } else {
            tcpClient.dataDispatcher.postResponse(request, response);
        }
    }

    public final void reset() {
        readByteBuffer.clear();
        readStream.reset();
        writeByteBuffer.clear();
        writeStream.reset();
        writeByteBuffer.flip();
    }

    /**
     * The error counterpart of finishWithResponse: the request, and every staged request under its
     * cache key that is still queued, receive the same error.
     */
    public final void finishWithError(Request<?> request, NetworkError error) {
        sortedQueue.remove(request);

        deliverError(request, error);

        synchronized (cacheKeyQueues) {
            String cacheKey = request.getCacheKey();
            Queue<Request<?>> waitingRequests = cacheKeyQueues.remove(cacheKey);
            if (waitingRequests != null) {

                for (Request<?> waiting : waitingRequests) {
                    if (sortedQueue.remove(waiting)) {
                        deliverError(waiting, error);
                    }
                }

                Logger.debug("Releasing %d waiting requests for cacheKey=%s.", waitingRequests.size(), cacheKey);
            }
        }
    }

    public final void readFromChannel(SocketChannel channel) throws Exception {
        // Before the connect ack or an immediate send, nothing is read: the bytes stay in the
        // socket, and the call sleeps 100 ms so its caller does not spin.
        if (tcpClient.connPackAcked || tcpClient.immediateSendPending) {
            Logger.debug("TCP reading!");
        } else {
            Thread.sleep(100);
            return;
        }

        readByteBuffer.clear();
        // Limits one read to the space left in readStream. Example: a 65536-byte stream holding
        // 60000 unparsed bytes lets at most 5536 more in.
        readByteBuffer.limit(readStream.remainingCapacity());

        // The read goes into a slice, so the get below copies from index 0; a return of -1 means
        // the peer closed the stream.
        int inBytesLength = channel.read(readByteBuffer.slice());
        if (inBytesLength == -1) {
            throw new SocketException("socket channel read return -1");
        }
        readByteBuffer.get(readBytes, 0, inBytesLength);

        if (ConstantUtil.isLogDefaultOpen()) {
            Logger.debug("TCP reading inBytesLength:" + inBytesLength + " content:" + NetworkUtil.bytesToString(Arrays.copyOf(readBytes, inBytesLength)));
        }

        readStream.getOutputStream().write(readBytes, 0, inBytesLength);

        final InputStream is = readStream.getInputStream();

        // Parses as many whole messages as the buffered bytes hold; when the handler reports an
        // incomplete message the loop stops, and the tail waits for the next read.
        while (is.available() > 0) {
            tcpClient.dataHandler.read(is);
            if (tcpClient.dataHandler.isSuccess()) {
                CResponse<?> response = (CResponse<?>) tcpClient.dataHandler.getResult();

                // One response can finish several requests: every unhandled request with the same
                // connect or heartbeat tag, or every one with the same message ID.
                for (Request<?> currRequest : sortedQueue) {
                    if (!currRequest.isRespHandled()) {
                        // A tagged response matches only on the connect and heartbeat tags; any
                        // other tag matches no request.
                        if (!NetworkUtil.isEmpty(response.getTag())) {
                            if ((Constants.TCP_CONN.equals(response.getTag()) && Constants.TCP_CONN.equals(currRequest.getTag()))) {
                                finishWithResponse(currRequest, response);
                            } else if ((Constants.TCP_HEARTBEAT.equals(response.getTag()) && Constants.TCP_HEARTBEAT.equals(currRequest.getTag()))) {
                                finishWithResponse(currRequest, response);
                            }
                        } else if (response.getMessageId() == currRequest.getMessageId()) {
                            finishWithResponse(currRequest, response);
                            // A reply to a data request pushes the heartbeat alarm a full interval
                            // out again, since the new alarm replaces the pending one.
                            tcpClient.requestQueue.getClient().scheduleHeartbeat();
                        }
                    } else {
                        // Requests already answered, for example through an error or a shared
                        // cache key, are finished as the scan meets them.
                        currRequest.finish("tcp-respHandled");
                    }
                }
                // Every parsed response, matched or not, is also posted to the control dispatcher
                // as a ResponseTask.
                tcpClient.controlDispatcher.postCallback(response, new ResponseTask(this, response));
            } else {
                break;
            }
        }
    }

    /**
     * First reads at most one byte from the socket into readStream and throws at end of stream. It
     * then queues and flushes requests, and returns true while any bytes remain unsent in
     * writeByteBuffer or writeStream.
     */
    public final boolean writeToChannel(SocketChannel channel) throws Exception {
        final boolean lowMode = AndroidUtil.isTcpLowMode;
        readByteBuffer.clear();
        readByteBuffer.limit(1);
        int inBytesLength = channel.read(readByteBuffer.slice());
        if (inBytesLength == -1) {
            throw new SocketException("socket channel read return -1");
        } else {
            readByteBuffer.get(readBytes, 0, inBytesLength);
            readStream.getOutputStream().write(readBytes, 0, inBytesLength);

            Request<?> curRequest;
            Request<?> headRequest;
            // take does not block here, because the head was just seen by peek while this method
            // is its only consumer.
            while ((headRequest = pendingQueue.peek()) != null) {
                if (tcpClient.connPackAcked) {
                    curRequest = pendingQueue.take();
                } else if (Priority.IMMEDIATE == headRequest.getPriority()) {
                    curRequest = pendingQueue.take();
                    // Recording an immediate send lets readFromChannel read replies before the
                    // connect ack.
                    tcpClient.immediateSendPending = true;
                } else {
                    // Before the ack, a non-immediate head stops the drain, and it stays queued
                    // for a later call.
                    break;
                }

                // Cancelled requests, and requests without TCP data, are finished and dropped
                // without being sent.
                if (curRequest.isCanceled()) {
                    curRequest.finish("tcp-discard-cancelled");
                    continue;
                }

                if (curRequest.getTcpData() == null) {
                    curRequest.finish("tcp-data-null");
                    continue;
                }

                curRequest.addEvent("tcp-sendingReqs-take");
                // The data is only buffered here; it reaches the socket in a flush below.
                writeStream.getOutputStream().write(curRequest.getTcpData());
                curRequest.addEvent("tcp-send-complete");

                // 无回包请求发送后便认为已完成!
                if (Constants.TCP_NOACK.equals(curRequest.getTag())
                        || Constants.TCP_ONEWAY.equals(curRequest.getTag())
                        || Constants.TCP_SEND_ONLY.equals(curRequest.getTag())) {
                    curRequest.finish("tcp-send-noAck-close");
                }

                // In low mode each request is flushed as soon as it is buffered; otherwise a
                // single flush runs after the drain.
                if (lowMode) {
                    if (writeStream.available() > 0) {
                        // compact moves the unsent bytes to the front, the free tail is filled
                        // from writeStream, and flip returns the buffer to read mode. Example: an
                        // 8192-byte buffer with 3000 unsent bytes and 10000 waiting takes 5192
                        // bytes, leaving 4808 in writeStream.
                        writeByteBuffer.compact();
                        int writeCount = (writeByteBuffer.remaining() < writeStream.available()) ? writeByteBuffer.remaining() : writeStream.available();
                        int count = writeStream.getInputStream().read(writeBytes, 0, writeCount);
                        writeByteBuffer.put(writeBytes, 0, count);
                        writeByteBuffer.flip();
                        // A nonblocking write may take only part of the buffer; the rest stays for
                        // the next call.
                        channel.write(writeByteBuffer);
                        Logger.debug("TCP writing ,  mode : " + (lowMode ? "weak" : "normal"));
                    }
                }
            }

            if (!lowMode) {
                if (writeStream.available() > 0) {
                    writeByteBuffer.compact();
                    int writeCount = (writeByteBuffer.remaining() < writeStream.available()) ? writeByteBuffer.remaining() : writeStream.available();
                    int count = writeStream.getInputStream().read(writeBytes, 0, writeCount);
                    writeByteBuffer.put(writeBytes, 0, count);
                    writeByteBuffer.flip();
                    channel.write(writeByteBuffer);
                    Logger.debug("TCP writing ,  mode : " + (lowMode ? "weak" : "normal"));
                }
            }

            if (writeByteBuffer.remaining() > 0 || writeStream.available() > 0) {//有数据未发送
                return true;
            } else {
                return false;
            }
        }
    }
}

/*
 * Runs the NIO select loop for the queue's TCP client. Each pass reconnects when needed, waits on
 * the selector, writes queued requests when the client's key is writable, and reads responses when
 * it is readable. TcpRequestQueue calls wakeupToWrite after queuing a request; both that method
 * and the write branch change interest ops while locked on the key. A failed pass is logged and
 * reported with an error code, then the channel is closed and checkConnection runs. The loop goes
 * on until shutdown.
 */
package com.tencent.teg.network.tcp;

import android.os.Process;

import com.tencent.teg.network.error.NInnerError;
import com.tencent.teg.network.error.NParseError;
import com.tencent.teg.network.error.NUnexpectedDataError;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.Logger;

import java.io.IOException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public final class SocketSelectorThread extends Thread {

    private volatile boolean stopRequested;

    private TcpRequestQueue owner;

    /**
     * The client is captured from the owner once. stop() later nulls the owner's field, but this
     * thread keeps its own reference, so it can still close the channel after the loop.
     */
    private TcpClient client;

    public SocketSelectorThread(TcpRequestQueue owner) {
        this.stopRequested = false;
        this.owner = owner;
        client = owner.getClient();
    }

    /**
     * Once this flag is set, an InterruptedException ends the loop at once, and any other pass
     * ends it when the pass is over.
     */
    public final void shutdown() {
        stopRequested = true;
        interrupt();
    }

    public final boolean wakeupToWrite() {
        try {
            if (client.getSelectionKey() != null && client.getSelectionKey().isValid()
                    && !owner.getPendingQueue().isEmpty()) {
                // On some selector implementations interestOps waits for a running select(). The
                // first wakeup makes a blocked select() return, and the second makes the next
                // select() pick up OP_WRITE at once.
                client.getSelector().wakeup();
                // This locks the same key object that the write branch locks, so that branch's
                // switch to read-only cannot overwrite this OP_WRITE halfway.
                synchronized (client.getSelectionKey()) {
                    client.getSelectionKey().interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                }
                client.getSelector().wakeup();
            }
        } catch (Exception e) {
            // A failure here, such as a key cancelled since the validity check, is reported and
            // the link is checked instead of throwing to the caller, so the method always returns
            // true.
            AndroidUtil.mqttReport(Constants.TCP_REPORT_TYPE, 10111, -1L, null, -1L, "Tcp wakeup error",
                    e);
            owner.checkConnection();
        }
        return true;
    }

    @Override
    public final void run() {
        int errorCode = 0;
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // A catch sets this, and the report loop in finally walks the cause chain down to null.
        // That leaves it null, so the next pass starts without an error.
        Throwable throwable = null;

        while (!stopRequested) {

            try {
                if (!client.isConnected() && !client.isHeartbeating()) {
                    client.connect();
                }

                // Nothing is ready, for example because select() returned for a wakeup or an
                // interrupt, so the thread pauses 100 ms. If the interrupt flag is still set,
                // sleep throws and the InterruptedException branch handles it.
                if (client.getSelector().select() <= 0) {
                    Thread.sleep(100);
                }
                //清除中断标志
                if (isInterrupted()) {
                    // While the interrupt flag stays set, select() returns at once, so clearing it
                    // here keeps the following passes from spinning.
                    Thread.interrupted();
                }

                Iterator<SelectionKey> selectedKeys = client.getSelector().selectedKeys().iterator();
                while (selectedKeys.hasNext()) {
                    SelectionKey selectedKey = selectedKeys.next();

                    // The selector never removes keys from its selected set itself, so without
                    // this the same key would be handled again on the next pass.
                    selectedKeys.remove();

                    if (selectedKey.isValid()) {
                        //检测监听的channel可写
                        if (selectedKey.isWritable()) {
                            if (selectedKey.equals(client.getSelectionKey())) {
                                SocketChannel socketChannel = (SocketChannel) selectedKey.channel();
                                //根据写入结果调整监听的操作
                                boolean write = ((TcpIoHandler) selectedKey.attachment()).writeToChannel(socketChannel);
                                // The channel can be closed by the time the write returns, so
                                // interest ops are only set while it is still open.
                                if (socketChannel.isOpen()) {
                                    //写入后的兴趣操作改变，准备监听写入或者等待读取。
                                    if (write) {
                                        //监听读写
                                        selectedKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                                    } else {
                                        //仅监听读, unless wakeupToWrite asked for a write since:
                                        // after the ack, a request still pending was queued after
                                        // this write.
                                        synchronized (selectedKey) {
                                            // With an empty pending queue the key gets OP_READ.
                                            // With pending requests but connPackAcked false it
                                            // also gets OP_READ. Only pending requests with an
                                            // acked connection keep the write interest.
                                            if (owner.getPendingQueue().isEmpty() || !client.connPackAcked) {
                                                selectedKey.interestOps(SelectionKey.OP_READ);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (selectedKey.isReadable()) {
                            if (selectedKey.equals(client.getSelectionKey())) {
                                SocketChannel socketChannel = (SocketChannel) selectedKey.channel();
                                //读取返回的response
                                ((TcpIoHandler) selectedKey.attachment()).readFromChannel(socketChannel);
                                if (socketChannel.isOpen()) {
                                    //继续监听写入，等待读取或者发送
                                    selectedKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt without a stop request just starts the next pass; throwable stays
                // null, so nothing is reported.
                if (stopRequested) {
                    break;
                }
            } catch (NotYetConnectedException ex) {
                // 连接尚未建立，等待下一次select
            } catch (IOException ex) {
                errorCode = 10103;
                throwable = new NetworkError(10103, "TcpClient发生IO异常，链路可能被关闭", ex);
            } catch (NInnerError ex) {
                errorCode = 10104;
                throwable = new NetworkError(10104, "TcpClient发生内部异常", ex);
            } catch (NUnexpectedDataError ex) {
                errorCode = 10108;
                throwable = new NetworkError(10108, "TcpClient发生非预期数据异常", ex);
            } catch (NParseError ex) {
                errorCode = 10104;
                throwable = new NetworkError(10104, "TcpClient数据解析异常", ex);
            } catch (NoConnectionPendingException ex) {
                errorCode = 10110;
                throwable = new NetworkError(10110, "TcpClient正在连接网络，等待唤醒即可", ex);
            } catch (Exception ex) {
                errorCode = 10109;
                throwable = new NetworkError(10109, "TcpClient发生未知异常", ex);
            } finally {
                if (throwable != null) {
                    // 上报整条异常链
                    for (; throwable != null; throwable = throwable.getCause()) {
                        // Each link of the chain, starting with the NetworkError built in the
                        // catch, is logged and reported under the same error code.
                        Logger.error(throwable, throwable.getMessage());

                        AndroidUtil.mqttReport(Constants.TCP_REPORT_TYPE, errorCode, -1L, null, -1L, throwable.getMessage(),
                                throwable);
                    }

                    //关闭连接
                    client.closeChannel();
                    // After the channel is closed, checkConnection runs the client's heartbeat.
                    // The next pass calls connect() if the client is neither connected nor
                    // heartbeating.
                    owner.checkConnection();
                }
            }

        }
        // Closes a channel that a connect running when stop() came has opened since.
        client.closeChannel();
    }
}

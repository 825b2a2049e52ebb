/*
 * Joins a writer and a reader through one growable array under the instance lock. Writes append at
 * writePos, and reads advance readPos. Once a write would run past the array's end, the write
 * shifts the live bytes to the front, keeping those from the mark on if a mark is set, and grows
 * the array when they still don't fit. Blocked readers wait on the instance and are woken by each
 * write.
 */
package com.tencent.teg.network.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte FIFO: bytes written to the output side are read from the input side. A capacity of -1
 * means unbounded. The input side supports mark and reset, so a reader can put back a packet that
 * is not yet whole. Unless blocking, a read on an empty buffer returns -1 at once.
 */
public class StreamBuffer {
    private final int capacity;
    private final boolean blocking;
    /**
     * The starting size only; writes grow it as needed.
     */
    private byte[] buffer = new byte[1024];
    private int readPos;
    private int writePos;
    private int markPos = -1;

    private final InputStream inputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            synchronized (StreamBuffer.this) {
                // In blocking mode a read waits while the buffer is empty and is woken by
                // notifyAll in write. An interrupt surfaces as IOException.
                while (blocking && readPos == writePos) {
                    try {
                        StreamBuffer.this.wait();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                // The mask returns 0–255, so a 0xFF byte is not mistaken for end of stream.
                return readPos == writePos ? -1 : buffer[readPos++] & 0xFF;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (StreamBuffer.this) {
                if (len == 0) {
                    return 0;
                }
                // Only the first byte may block; the rest copies what is already there. With 5
                // bytes buffered and len 10, it returns 5.
                int first = read();
                if (first == -1) {
                    return -1;
                }
                b[off] = (byte) first;
                int count = Math.min(len - 1, writePos - readPos);
                System.arraycopy(buffer, readPos, b, off + 1, count);
                readPos += count;
                return count + 1;
            }
        }

        @Override
        public int available() {
            return StreamBuffer.this.available();
        }

        @Override
        public boolean markSupported() {
            return true;
        }

        @Override
        public void mark(int readLimit) {
            synchronized (StreamBuffer.this) {
                // The read limit is ignored. The mark holds until the next mark or a whole-buffer
                // reset, and it pins bytes during compaction.
                markPos = readPos;
            }
        }

        @Override
        public void reset() throws IOException {
            synchronized (StreamBuffer.this) {
                // Without a mark the position cannot be rewound.
                if (markPos < 0) {
                    throw new IOException("no mark");
                }
                readPos = markPos;
            }
        }
    };

    private final OutputStream outputStream = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (StreamBuffer.this) {
                // Capacity bounds unread bytes only. With capacity 100 and 60 unread, a 41-byte
                // write fails.
                if (len > remainingCapacity()) {
                    throw new IOException("stream buffer full");
                }
                // Bytes before the mark (or before the read position) are dropped to make room.
                int keep = markPos >= 0 ? markPos : readPos;
                // Compaction happens only when the tail would overflow. With a 1024-byte array,
                // keep 1000, writePos 1020 and len 10, the 20 live bytes move to the front in
                // place; System.arraycopy handles the overlap.
                if (writePos + len > buffer.length) {
                    byte[] target = buffer;
                    if (writePos - keep + len > buffer.length) {
                        // The array at least doubles, so repeated growth stays amortized.
                        target = new byte[Math.max(buffer.length * 2, writePos - keep + len)];
                    }
                    System.arraycopy(buffer, keep, target, 0, writePos - keep);
                    buffer = target;
                    readPos -= keep;
                    writePos -= keep;
                    if (markPos >= 0) {
                        markPos -= keep;
                    }
                }
                System.arraycopy(b, off, buffer, writePos, len);
                writePos += len;
                // Wakes any reader blocked in read.
                StreamBuffer.this.notifyAll();
            }
        }
    };

    public StreamBuffer(int capacity, boolean blocking) {
        this.capacity = capacity;
        this.blocking = blocking;
    }

    public synchronized int available() {
        return writePos - readPos;
    }

    public synchronized int remainingCapacity() {
        // -1 means unbounded, so any write length fits.
        return capacity < 0 ? Integer.MAX_VALUE : capacity - available();
    }

    public synchronized void reset() {
        // All buffered bytes and the mark are discarded; the array keeps its size.
        readPos = 0;
        writePos = 0;
        markPos = -1;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}

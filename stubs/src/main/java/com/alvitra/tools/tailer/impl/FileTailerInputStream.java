// Stand-in for the absent event fabric: reads the tail of a text file.
package com.alvitra.tools.tailer.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;

/**
 * Reads the file as it is when the stream is opened: with {@code count < 0} its last
 * {@code |count|} lines, otherwise all of it. Lines end with '\n'.
 */
public class FileTailerInputStream extends InputStream {

    private final RandomAccessFile file;

    private long remaining;

    /** options: none are supported, pass null. */
    public FileTailerInputStream(Path path, int count, Object options) throws IOException {
        file = new RandomAccessFile(path.toFile(), "r");
        try {
            long end = file.length();
            long start = count < 0 ? startOfLastLines(end, -(long) count) : 0;
            file.seek(start);
            remaining = end - start;
        } catch (IOException ex) {
            file.close();
            throw ex;
        }
    }

    /** Offset of the first of the last n lines of the first end bytes. */
    private long startOfLastLines(long end, long n) throws IOException {
        byte[] buffer = new byte[8192];
        long pos = end;
        long lineEnds = 0;
        while (pos > 0) {
            int len = (int) Math.min(buffer.length, pos);
            pos -= len;
            file.seek(pos);
            file.readFully(buffer, 0, len);
            for (int i = len - 1; i >= 0; i--) {
                // the line end of the file's last line does not start another line
                if (buffer[i] == '\n' && pos + i != end - 1 && ++lineEnds == n) {
                    return pos + i + 1;
                }
            }
        }
        return 0;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = file.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        int read = file.read(b, off, (int) Math.min(len, remaining));
        if (read > 0) {
            remaining -= read;
        }
        return read;
    }

    @Override
    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}

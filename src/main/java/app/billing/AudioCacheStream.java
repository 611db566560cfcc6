/*
 * Wraps a download stream so every byte a caller reads is also written to a unique ".part" temp
 * file in the cache directory and fed into a SHA-256 digest. When the source reports end of
 * stream, or when close runs after exactly the expected byte count, finish checks size and hash
 * and renames the temp file to the id plus ".mp3". Any IOException during reading sets failed,
 * which blocks publishing. close always deletes the temp path, which by then has either been
 * renamed away or holds discarded data.
 */
package app.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AudioCacheStream extends InputStream {
    public final AudioCache cache;
    public final InputStream source;
    public final FileOutputStream output;
    public final MessageDigest digest;
    public final File tempFile;
    public final File finalFile;
    public final String expectedHash;
    public final long expectedSize;
    public long bytesRead;
    public boolean failed;
    public boolean published;
    public boolean closed;

    public AudioCacheStream(AudioCache cache, InputStream source, String id, String hash, long size)
            throws IOException, NoSuchAlgorithmException {
        this.cache = cache;
        this.source = source;
        this.expectedHash = hash;
        this.expectedSize = size;
        this.digest = MessageDigest.getInstance("SHA-256");
        this.finalFile = new File(cache.directory, id + ".mp3");
        // createTempFile adds a unique middle part, so two downloads of one id never share a temp
        // file.
        this.tempFile = File.createTempFile(id + "-", ".part", cache.directory);
        this.output = new FileOutputStream(tempFile);
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int read = read(one, 0, 1);
        // Masking returns the byte as 0..255, so a 0xFF byte is not mistaken for the -1
        // end-of-stream value.
        return read < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        if (offset < 0 || length < 0 || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        try {
            int read = source.read(buffer, offset, length);
            if (read < 0) {
                finish();
                return -1;
            }
            // Overlong input fails before the chunk is written or hashed; e.g. with 2,000 bytes
            // expected and 1,900 already read, a 200-byte chunk throws.
            if (bytesRead + read > expectedSize) {
                throw new IOException("audio_size");
            }
            output.write(buffer, offset, read);
            digest.update(buffer, offset, read);
            bytesRead += read;
            return read;
        } catch (IOException error) {
            failed = true;
            throw error;
        }
    }

    @Override
    public long skip(long bytes) throws IOException {
        long remaining = bytes;
        byte[] discard = new byte[8192];
        while (remaining > 0) {
            // Skipped bytes still pass through read so they are written and hashed; otherwise the
            // cached file would have a gap and fail its checksum.
            int read = read(discard, 0, (int) Math.min(discard.length, remaining));
            if (read < 0) {
                break;
            }
            remaining -= read;
        }
        return bytes - remaining;
    }

    @Override
    public int available() {
        // Estimated from the expected size rather than from what the source has buffered.
        return closed ? 0 : (int) Math.max(0L, expectedSize - bytesRead);
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        try {
            // A caller that reads exactly expectedSize bytes but never sees -1 still gets the file
            // published here; an error from finish propagates after the cleanup below runs.
            if (!failed && !published && bytesRead == expectedSize) {
                finish();
            }
        } finally {
            closed = true;
            try {
                source.close();
            } finally {
                try {
                    output.close();
                } finally {
                    tempFile.delete();
                }
            }
        }
    }

    public void finish() throws IOException {
        if (published) {
            return;
        }
        // The published check above must come first because digest() resets the digest, so a
        // second hash of the same data would not match.
        if (failed || bytesRead != expectedSize) {
            throw new IOException("audio_incomplete");
        }
        if (!expectedHash.equals(AudioCache.toHex(digest.digest()))) {
            throw new IOException("audio_checksum");
        }
        // The data is flushed to disk and the stream closed before the rename, so the published
        // file is complete.
        output.getFD().sync();
        output.close();
        synchronized (cache) {
            if (finalFile.isFile()) {
                try {
                    // The final name is the id followed by ".mp3", so its first 64 characters give
                    // back the id.
                    String id = finalFile.getName().substring(0, 64);
                    // A valid copy already in place is kept, and this download's temp file is
                    // discarded.
                    if (cache.verifyCached(id, expectedHash, expectedSize)) {
                        tempFile.delete();
                        published = true;
                        return;
                    }
                } catch (Exception error) {
                    throw new IOException("audio_publish", error);
                }
            }
            // If an invalid copy was there, verifyCached has already deleted it, so the rename can
            // go ahead.
            if (!tempFile.renameTo(finalFile)) {
                throw new IOException("audio_publish");
            }
        }
        published = true;
    }
}

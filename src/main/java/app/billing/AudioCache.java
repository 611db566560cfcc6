/*
 * Keeps verified MP3 files in one directory, each named by a 64-hex-digit id plus ".mp3", and on
 * construction deletes ".part" files older than a day. verifyCached checks an existing file's
 * length and then its SHA-256 against expected values, deleting the file on any mismatch so a new
 * download can take its place. verifyCached locks the instance, and AudioCacheStream takes the
 * same lock while publishing, so checks and renames don't interleave.
 */
package app.billing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class AudioCache {
    /**
     * Accepted sizes run from 1,500 bytes to 32 MiB (33,554,432 bytes), both inclusive.
     */
    private static final long MAX_AUDIO_BYTES = 32L * 1024 * 1024;
    private static final long MIN_AUDIO_BYTES = 1_500L;
    private static final long MAX_PART_AGE = 24L * 60 * 60 * 1000;
    public final File directory;

    public AudioCache(File directory) throws IOException {
        this.directory = directory;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("audio_cache");
        }
        // listFiles returns null when the directory can't be listed, hence the check.
        File[] parts = directory.listFiles(new PartFileFilter());
        if (parts != null) {
            for (File part : parts) {
                // Only partial files older than 24 hours are removed; a failed delete is ignored.
                if (System.currentTimeMillis() - part.lastModified() > MAX_PART_AGE) {
                    part.delete();
                }
            }
        }
    }

    public synchronized boolean verifyCached(String id, String sha256, long fileSize)
            throws IOException, NoSuchAlgorithmException {
        validateMetadata(id, sha256, fileSize);
        File file = new File(directory, id + ".mp3");
        if (!file.isFile()) {
            return false;
        }
        // The cheap length check comes before hashing, so a wrong-sized file is deleted without
        // being read.
        if (file.length() != fileSize) {
            file.delete();
            return false;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        // toHex yields lowercase hex, matching the lowercase pattern validateMetadata requires of
        // sha256.
        if (sha256.equals(toHex(digest.digest()))) {
            return true;
        }
        file.delete();
        return false;
    }

    public static void validateMetadata(String id, String sha256, long fileSize) {
        // Bad metadata throws an unchecked SecurityException instead of returning false, so the
        // caller aborts.
        if (id == null || !id.matches("[0-9a-f]{64}") || sha256 == null || !sha256.matches("[0-9a-f]{64}")
                || fileSize < MIN_AUDIO_BYTES || fileSize > MAX_AUDIO_BYTES) {
            throw new SecurityException("audio_metadata");
        }
    }

    public static String toHex(byte[] data) {
        StringBuilder value = new StringBuilder();
        for (byte item : data) {
            // Masking with 0xff maps signed bytes to 0..255 so each prints as two digits, e.g.
            // byte -1 becomes "ff".
            value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return value.toString();
    }
}

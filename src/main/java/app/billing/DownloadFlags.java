/*
 * Holds one process-wide flag that the prefetch job clears when it ends.
 */
package app.billing;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DownloadFlags {
    public static final AtomicBoolean downloading = new AtomicBoolean();
}

/*
 * Filename filter accepting only names ending in ".part", used for stale-download cleanup.
 */
package app.billing;

import java.io.File;
import java.io.FilenameFilter;

public final class PartFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File directory, String name) {
        return name.endsWith(".part");
    }
}

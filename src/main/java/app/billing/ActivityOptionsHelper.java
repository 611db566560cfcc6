/*
 * Sets the background activity start mode on the given ActivityOptions through one static
 * pass-through method.
 */
package app.billing;

import android.app.ActivityOptions;

/** Isolates an Android 14 (API 34) call. */
public abstract class ActivityOptionsHelper {
        public static void setBackgroundStartMode(ActivityOptions options, int mode) {
                options.setPendingIntentBackgroundActivityStartMode(mode);
        }
}

/*
 * Snoozes one version's optional update prompt when later is pressed, storing checkedAt plus 86400
 * seconds under update_later: plus the version code. UpdateChecker skips the prompt while its
 * clock stays at or below that value.
 */
package app.billing;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class UpdateLaterListener implements DialogInterface.OnClickListener {
    public final SharedPreferences prefs;
    public final int versionCode;
    public final long checkedAt;

    public UpdateLaterListener(SharedPreferences prefs, int versionCode, long checkedAt) {
      this.prefs = prefs;
      this.versionCode = versionCode;
      this.checkedAt = checkedAt;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      prefs.edit().putLong("update_later:" + versionCode, checkedAt + 86400L)
          .apply();
    }
  }

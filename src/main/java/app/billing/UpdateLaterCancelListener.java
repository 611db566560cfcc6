/*
 * Treats cancelling the optional update dialog, by back press or an outside tap, like pressing
 * later. The version is snoozed until checkedAt plus 86400 seconds, one day on the server-based
 * clock that UpdateChecker compares against.
 */
package app.billing;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class UpdateLaterCancelListener implements DialogInterface.OnCancelListener {
    public final SharedPreferences prefs;
    public final int versionCode;
    public final long checkedAt;

    public UpdateLaterCancelListener(SharedPreferences prefs, int versionCode, long checkedAt) {
      this.prefs = prefs;
      this.versionCode = versionCode;
      this.checkedAt = checkedAt;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
      prefs.edit().putLong("update_later:" + versionCode, checkedAt + 86400L)
          .apply();
    }
  }

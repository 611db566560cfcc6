/*
 * Handles the update prompt's download button. Optional updates are snoozed for a day before the
 * download URL is opened in a viewer, and a missing viewer shows a toast. Required updates then
 * post BackgroundTask mode 1 to the main handler after 300 ms.
 */
package app.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

public final class UpdateDownloadListener implements DialogInterface.OnClickListener {
    public final boolean required;
    public final SharedPreferences prefs;
    public final int versionCode;
    public final long checkedAt;
    public final Activity activity;

    public UpdateDownloadListener(
        boolean required,
        SharedPreferences prefs,
        int versionCode,
        long checkedAt,
        Activity activity) {
      this.required = required;
      this.prefs = prefs;
      this.versionCode = versionCode;
      this.checkedAt = checkedAt;
      this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      // Snoozing first means that coming back without installing does not bring the prompt back at
      // once; 86400 seconds is one day after checkedAt.
      if (!required) {
        prefs.edit()
            .putLong("update_later:" + versionCode, checkedAt + 86400L)
            .apply();
      }
      try {
        activity.startActivity(new Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://updates.example/downloads/app.apk")));
      } catch (ActivityNotFoundException error) {
        Toast.makeText(activity, "مرورگر یا فروشگاه در دسترس نیست.",
            Toast.LENGTH_SHORT).show();
      }
      // Required updates store no snooze and schedule this follow-up task instead.
      if (required) UpdateChecker.mainHandler
          .postDelayed(new BackgroundTask(activity, 1), 300);
    }
  }

/*
 * Shows an update prompt when the content's releases.web entry names a newer version code at the
 * expected download URL. updateServerTime, called after each content refresh, anchors a server
 * clock to elapsed realtime so snooze checks do not depend on the device clock. The static dialog
 * reference and requiredShown flag are shared across activities, so a later check can keep,
 * replace or dismiss the visible notice. Optional prompts respect a stored per-version snooze;
 * required ones cannot be cancelled and offer exiting the app instead.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

public abstract class UpdateChecker {
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  // The server-provided clock makes the “later” snooze independent from device time.
  public static long serverTime; public static long localStart;
  public static AlertDialog updateDialog;
  public static boolean requiredShown;

  public static synchronized void updateServerTime(long serverUnixTime) {
    serverTime = serverUnixTime;
    // Elapsed realtime keeps counting through sleep and ignores wall-clock changes.
    localStart = SystemClock.elapsedRealtime();
  }

  public static void checkForUpdate(Activity activity) {
    // Only prompt while the activity is alive and has window focus.
    if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) return;
    try {
      JSONObject releases = ContentStore.getContent().optJSONObject("releases");
      JSONObject terms = releases == null ? null : releases.optJSONObject("web");
      if (terms == null) return;
      PackageInfo pkg = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      long current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pkg.getLongVersionCode() : pkg.versionCode;
      int available = terms.optInt("version_code");
      // When no update applies, a required notice that is still showing is taken down, for example
      // once the new version is installed.
      if (available <= current || !"https://updates.example/downloads/app.apk".equals(terms.optString("url"))) {
        if (requiredShown && updateDialog != null && updateDialog.isShowing())
          updateDialog.dismiss();
        return;
      }
      boolean required = terms.optBoolean("required");
      // For example, with serverTime 1000 synced and 5000 ms of elapsed realtime since, now is
      // 1005.
      long now = localStart > 0
          ? serverTime + (SystemClock.elapsedRealtime() - localStart) / 1000
          : System.currentTimeMillis() / 1000;
      SharedPreferences prefs = activity.getSharedPreferences("managed-content", Context.MODE_PRIVATE);
      // Optional updates honor “later”; required updates bypass that snooze.
      if (!required && prefs.getLong("update_later:" + available, 0) >= now) return;
      if (updateDialog != null && updateDialog.isShowing()) {
        // Keep the visible notice unless it belongs to another activity or a required update replaces an optional one.
        // The dialog's context is the builder's theme wrapper around the activity that showed it.
        if (((ContextWrapper) updateDialog.getContext()).getBaseContext() == activity && (!required || requiredShown)) return;
        updateDialog.dismiss();
      }
      // Recorded before the dialog is built so later checks know whether the visible dialog is the
      // required one.
      requiredShown = required;
      StyledDialogBuilder builder = new StyledDialogBuilder(activity);
      builder.setStyledTitle(
          required ? "به\u200cروزرسانی لازم است" : "نسخه\u0654 تازه\u0654 سعدی",
          "به\u200cروزرسانی " + terms.optString("version_name"));
      AlertDialog.Builder dialogBuilder = builder.setMessage(
              terms.optString("body") + "\n\nبا به\u200cروزرسانی، حساب و دفتر شما حفظ می\u200cشود.")
          .setPositiveButton("دریافت نسخه\u0654 جدید", new UpdateDownloadListener(required, prefs,
              available, now, activity));
      if (required) dialogBuilder.setCancelable(false)
          .setNegativeButton("خروج از برنامه", new DialogActionListener(activity, 2));
      else dialogBuilder.setNegativeButton("بعدا\u064b یادآوری کن", new UpdateLaterListener(prefs, available, now))
          .setOnCancelListener(new UpdateLaterCancelListener(prefs, available, now));
      updateDialog = dialogBuilder.show();
    } catch (Exception ignored) {}
  }
}

/*
 * Runs a foreground service that downloads audio for the chosen collections on a worker thread and
 * keeps progress as JSON in shared preferences. startDownload checks a request against the author
 * config, saves a reduced copy and starts the service. onStartCommand claims the static running
 * flag, loads saved progress, goes foreground and starts a BackgroundTask thread. checkConditions
 * and publishProgress are public so that code holding the service can stop on pause or network
 * loss and save progress while updating the notification. The pause action, the timeout and
 * onDestroy all set paused and interrupt the thread.
 */
package ir.fenrirel.poetbooks;

import app.billing.BackgroundTask;
import app.billing.Entitlements;
import app.billing.ForceDarkHelper;
import app.billing.OfflineLibrary;
import app.billing.PurchaseHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import ir.fenrirel.falsaadi.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudioDownloadService extends Service {
    /**
     * The same ID is used to go foreground and in publishProgress, so each progress update
     * replaces the foreground notification.
     */
    public static final int NOTIFICATION_ID = 5927;
    private static final String CHANNEL_ID = "hafez_audio_downloads";
    private static final String PREFS = "poet_downloads";
    private static final String ACTION_PAUSE = "hafez.pause.download";
    /**
     * One download per process: onStartCommand claims it with compareAndSet, a failed start clears
     * it here, and loadProgress reads it to tell a live run from a stale one.
     */
    public static final AtomicBoolean running = new AtomicBoolean();

    /**
     * Written on the main thread and read by the download thread through checkConditions, hence
     * volatile.
     */
    public volatile boolean paused;
    public Thread downloadThread;
    public JSONObject progress = new JSONObject();

    /**
     * Returns quietly if a download is already running, and throws IllegalArgumentException for
     * any request that fails the checks below.
     */
    public static void startDownload(Context context, JSONObject request) throws IOException, JSONException {
        if (running.get()) {
            return;
        }
        JSONArray collections = request.getJSONArray("collections");
        // Accepts 1 to 128 collections and a reader of 1 to 60 lowercase letters, digits or
        // underscores: "reader_01" passes, "Reader" fails.
        if (collections.length() < 1 || collections.length() > 128 || !request.getString("reader").matches("[a-z_0-9]{1,60}")) {
            throw new IllegalArgumentException();
        }
        HashSet<String> selected = new HashSet<>();
        for (int index = 0; index < collections.length(); index++) {
            HashSet<String> available = new HashSet<>();
            // The author config is reloaded and the available set rebuilt for each requested
            // collection.
            JSONArray list = PurchaseHelper.loadAuthorConfig(context).getJSONArray("collections");
            for (int item = 0; item < list.length(); item++) {
                available.add(list.getString(item));
            }
            // selected.add returns false on a repeat, so ["a","a"] is rejected even when "a" is
            // available.
            if (!available.contains(collections.getString(index)) || !selected.add(collections.getString(index))) {
                throw new IllegalArgumentException();
            }
        }
        // Only these three fields are kept, and wifi_only is true unless the request says
        // otherwise.
        JSONObject safeRequest = new JSONObject()
            .put("collections", collections)
            .put("reader", request.getString("reader"))
            .put("wifi_only", request.optBoolean("wifi_only", true));
        // apply updates the in-memory preferences at once, so loadProgress in the started service
        // sees the new request.
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("request", safeRequest.toString()).apply();
        context.startForegroundService(new Intent(context, AudioDownloadService.class));
    }

    public static JSONObject loadProgress(Context context) throws JSONException {
        // With nothing saved, the status is "idle".
        JSONObject value = new JSONObject(context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("progress", "{\"status\":\"idle\"}"));
        // A saved "running" with no live download, as after the process died, is reported as
        // "paused".
        if ("running".equals(value.optString("status")) && !running.get()) {
            value.put("status", "paused");
        }
        // The saved request is attached, or {} when there is none.
        value.put("request", new JSONObject(context.getSharedPreferences(PREFS, MODE_PRIVATE).getString("request", "{}")));
        return value;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Entitlements.init(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "دریافت کتاب‌های صوتی", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This action comes from the pause button that buildNotification adds.
        if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            paused = true;
            if (downloadThread != null) {
                downloadThread.interrupt();
            }
            // If the pause intent is what started the service, nothing is running, so it stops at
            // once.
            if (!running.get()) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // A second start while a download runs is ignored.
        if (!running.compareAndSet(false, true)) {
            return START_NOT_STICKY;
        }
        paused = false;
        try {
            // Throws if the saved progress or request is not valid JSON, which the catch below
            // handles.
            progress = loadProgress(this).put("status", "running").put("message", "در حال بررسی فایل‌های ذخیره‌شده…");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForceDarkHelper.startForegroundNotification(this, buildNotification());
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            // The thread gets this service and 0; paused is reset just above so checkConditions
            // does not fail at once.
            downloadThread = new Thread(new BackgroundTask(this, 0), "hafez-audio-package");
            downloadThread.start();
        } catch (Exception exception) {
            // Saved so the page sees why the download did not start; corrupt stored progress is
            // replaced. No notification is posted, as the service never went foreground.
            try {
                // An exception with no message is recorded as "connection".
                progress.put("status", "paused").put("error", exception.getMessage() == null ? "connection" : exception.getMessage()).put("message", "دریافت مکث شد؛ فایل‌های کامل‌شده باقی می‌مانند.");
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("progress", progress.toString()).apply();
            } catch (JSONException ignored) {}
            running.set(false);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /* Called when the foreground service time limit is reached. */
    @Override
    public void onTimeout(int startId, int fgsType) {
        // Handled like a pause, except that the service always stops.
        paused = true;
        if (downloadThread != null) {
            downloadThread.interrupt();
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        paused = true;
        if (downloadThread != null) {
            downloadThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Checks run in order: pause or interrupt gives "download_paused", no validated internet gives
     * "connection", and a metered network with wifi_only set gives "wifi_required". A null
     * ConnectivityManager counts as metered.
     */
    public void checkConditions(JSONObject request) throws IOException {
        if (paused || Thread.currentThread().isInterrupted()) {
            throw new IOException("download_paused");
        }
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (!OfflineLibrary.hasValidatedInternet(this)) {
            throw new IOException("connection");
        }
        if (request.optBoolean("wifi_only", true) && (manager == null || manager.isActiveNetworkMetered())) {
            throw new IOException("wifi_required");
        }
    }

    public Notification buildNotification() {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pause = PendingIntent.getService(this, 1, new Intent(this, AudioDownloadService.class).setAction(ACTION_PAUSE), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        int total = progress.optInt("total");
        // Missing pages count as finished: total 40, done 30 and missing 2 show "32 of 40". When
        // total is 0 the bar is indeterminate and a preparing text is shown.
        int done = progress.optInt("done") + progress.optInt("missing");
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_hafez)
            .setContentTitle("دریافت کتاب‌های صوتی حافظ")
            .setContentText(total > 0 ? String.format(new Locale("fa"), "%d از %d صفحه", done, total) : "در حال آماده‌سازی…")
            .setProgress(total, done, total == 0)
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(true);
        builder.addAction(new Notification.Action.Builder(null, "مکث", pause).build());
        return builder.build();
    }

    public void publishProgress() {
        // Saves progress so loadProgress can read it, then reposts the notification under the same
        // ID.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("progress", progress.toString()).apply();
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification());
    }
}

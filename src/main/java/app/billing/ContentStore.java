/*
 * Holds app-wide content as a JSON object loaded from shared preferences, with static helpers
 * around it: text lookup by hash, icon download into a cache folder, and notifications shown once
 * per key. init must run first, since every other method reads appContext; it also creates the
 * notification channel and schedules a periodic job. fetchContent starts a refresh through
 * Entitlements behind a flag that turns overlapping calls into an immediate reply. Readers go
 * through getContent, which hands out copies of the shared object.
 */
package app.billing;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import ir.fenrirel.poetbooks.MainActivity;
import ir.fenrirel.poetbooks.NevaMessageJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public abstract class ContentStore {
    /**
     * A single-thread executor runs queued tasks one at a time, in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static Context appContext;
    public static boolean refreshing;
    /**
     * volatile so a replaced object is seen by other threads; getContent and translateText read it
     * without locking.
     */
    public static volatile JSONObject content = new JSONObject();

    public static synchronized void init(ContextWrapper context) {
        // Later calls return at once, so the first context wins and the channel and job are set up
        // once per process.
        if (appContext != null) {
            return;
        }
        appContext = context.getApplicationContext();
        try {
            // Missing or malformed saved content leaves the empty object in place.
            content = new JSONObject(getPrefs().getString("content", "{}"));
        } catch (Exception ignored) {
        }
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(
                        "neva_messages", "پیام‌ها و پشتیبانی سعدی", NotificationManager.IMPORTANCE_DEFAULT));
        ((JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .schedule(new JobInfo.Builder(2608, new ComponentName(appContext, NevaMessageJob.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(15L * 60 * 1000)
                        .build());
    }

    public static void fetchContent(ResultCallback callback) {
        synchronized (ContentStore.class) {
            // An overlapping call gets an empty error string and a copy of the current content
            // instead of starting a second request.
            if (refreshing) {
                callback.onResult("", getContent());
                return;
            }
            refreshing = true;
        }
        Entitlements.requestAccount("content", null, new CallbackForwarder(callback, 0));
    }

    public static JSONObject getContent() {
        try {
            // Going through toString makes a deep copy; on failure an empty object is returned,
            // never null.
            return new JSONObject(content.toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    public static String translateText(String value) {
        JSONObject texts = content.optJSONObject("texts");
        if (texts == null || value == null) {
            return value;
        }
        // Only the trimmed text is hashed and replaced, so surrounding whitespace survives; e.g. "
        // Hello\n" keeps its space and newline around the translation.
        String base = value.trim();
        if (base.isEmpty()) {
            return value;
        }
        // 32-bit FNV-1a hash of the trimmed text selects the translation key
        int hash = 0x811c9dc5;
        for (int index = 0; index < base.length(); index++) {
            // int multiplication wraps on overflow, which gives the 32-bit arithmetic the hash
            // needs.
            hash = (hash ^ base.charAt(index)) * 0x01000193;
        }
        // %08x prints the int as eight zero-padded lowercase hex digits, negatives included; a
        // missing key falls back to the original text.
        String key = String.format(Locale.ROOT, "t:%08x", hash);
        return value.replace(base, texts.optString(key, base));
    }

    public static String downloadIcon(String url) {
        String prefix = "https://icons.example/__app/saadi/app-icons/";
        if (!url.startsWith(prefix)) {
            return null;
        }
        String file = url.substring(prefix.length());
        // The 32-hex-digit ".png" pattern also keeps the name free of path separators, so the file
        // stays inside the icon folder.
        if (!file.matches("[a-f0-9]{32}\\.png")) {
            return null;
        }
        File directory = new File(appContext.getCacheDir(), "neva-icons");
        directory.mkdirs();
        File target = new File(directory, file);
        // An existing icon is reused without being checked again.
        if (target.isFile()) {
            return file;
        }
        // Data goes to a ".part" file that is renamed only after the size and bounds checks; the
        // finally block deletes it on every path.
        File temporary = new File(directory, file + ".part");
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            // Redirects are not followed, so an answer such as 302 returns null.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[4096];
                int size;
                int total = 0;
                while ((size = input.read(buffer)) != -1) {
                    total += size;
                    // Stops once the total passes 1 MiB (1,048,576 bytes); the exception is caught
                    // below and yields null.
                    if (total > (1024 * 1024)) {
                        throw new IOException();
                    }
                    output.write(buffer, 0, size);
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image header is read; data that doesn't decode leaves the dimensions below
            // 1 and fails the check.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(temporary.toString(), options);
            if (options.outWidth < 1 || options.outHeight < 1
                    || options.outWidth > 1024 || options.outHeight > 1024
                    || !temporary.renameTo(target)) {
                throw new IOException();
            }
            return file;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            temporary.delete();
        }
    }

    public static FileInputStream openCachedIcon(String fileName) throws IOException {
        // The same name pattern as downloadIcon keeps lookups inside the icon folder.
        if (!fileName.matches("[a-f0-9]{32}\\.png")) {
            throw new IOException();
        }
        return new FileInputStream(new File(new File(appContext.getCacheDir(), "neva-icons"), fileName));
    }

    public static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences("neva_content", Context.MODE_PRIVATE);
    }

    public static synchronized void addToStringSet(String key, String value) {
        // A copy is required because the set returned by getStringSet must not be modified; adding
        // a value already present changes nothing.
        Set<String> values = new LinkedHashSet<>(getPrefs().getStringSet(key, Collections.emptySet()));
        values.add(value);
        // Entries are dropped from the front of iteration order until at most 200 remain, e.g. 201
        // entries lose one.
        while (values.size() > 200) {
            values.remove(values.iterator().next());
        }
        getPrefs().edit().putStringSet(key, values).apply();
    }

    public static void showNotification(String key, String title,
                                        String body, boolean support) {
        // A key is shown at most once while it stays in the capped seen set; keys over 100
        // characters are never shown.
        if (key.length() > 100 || getPrefs().getStringSet("notification_seen", Collections.emptySet()).contains(key)) {
            return;
        }
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 13 posting needs the POST_NOTIFICATIONS runtime permission; without it
        // nothing is shown and the key is not marked seen.
        if (!manager.areNotificationsEnabled()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        Intent intent = new Intent(appContext, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("neva_support", support)
                .putExtra("neva_notice", support ? "" : key.substring(7));
        // key.hashCode serves as both request code and notification id, so repeats of one key
        // update a single notification and PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(appContext, key.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(key.hashCode(), new Notification.Builder(appContext, "neva_messages")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build());
        // The key is marked seen only after notify, so every early return leaves it eligible next
        // time.
        addToStringSet("notification_seen", key);
    }
}

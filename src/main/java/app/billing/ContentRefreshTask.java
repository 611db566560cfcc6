/*
 * Applies a fetched content response on a background thread in mode 0; any other mode passes the
 * stored JSON to the callback with an empty error. Mode 0 localizes icons, replaces and persists
 * ContentStore.content, and resyncs UpdateChecker's server clock. It then notifies for active
 * notices and any support reply, and posts a ResultNotifier to the main thread: mode 0 on success,
 * mode 1 (connection) on failure. The refreshing flag is cleared at the end in every case.
 */
package app.billing;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContentRefreshTask implements Runnable {
    public final int mode;
    public final ResultCallback callback;
    public final JSONObject json;

    public ContentRefreshTask(ResultCallback callback, JSONObject json, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.json = json;
    }

    public ContentRefreshTask(JSONObject json, ResultCallback callback) {
        this.mode = 0;
        this.json = json;
        this.callback = callback;
    }

    @Override
    public void run() {
      switch (mode) {
        case 0: {
          JSONObject response = json;
          // The finally block clears refreshing on success and failure alike.
          try {
            JSONObject content = response.getJSONObject("content");
            // Icons are downloaded before the content is replaced; icons that
            // fail to download are dropped from the content.
            JSONObject icons = content.optJSONObject("icons");
            // Keys are copied first because the loop below removes entries from icons, which would
            // disturb a live key iterator.
            ArrayList<String> names = new ArrayList<>();
            if (icons != null) {
              Iterator<String> keys = icons.keys();
              while (keys.hasNext()) names.add(keys.next());
            }
            for (String name : names) {
              String icon = ContentStore.downloadIcon(icons.optString(name));
              // Each kept icon is rewritten to a remote-icons/ path built from the name the
              // download returns.
              if (icon == null) icons.remove(name); else icons.put(name, "remote-icons/" + icon);
            }
            ContentStore.content = content;
            // The JSON string is persisted asynchronously through apply.
            ContentStore.getPrefs().edit().putString("content", content.toString()).apply();
            // Falls back to device seconds when the response lacks server_time.
            long now = response.optLong("server_time", System.currentTimeMillis() / 1000);
            UpdateChecker.updateServerTime(now);
            JSONArray notices = content.optJSONArray("notices");
            if (notices != null) for (int index = 0; index < notices.length(); index++) {
              JSONObject notice = notices.optJSONObject(index);
              // A notice shows only when it is flagged and now falls in the range from starts_at
              // up to but not including expires_at. For example, with starts_at 100 and expires_at
              // 200 it shows for now values 100 through 199.
              if (notice != null && notice.optBoolean("notification")
                  && notice.optLong("starts_at") <= now
                  && notice.optLong("expires_at") > now)
                ContentStore.showNotification("notice:" + notice.optString("id"),
                    notice.optString("title"), notice.optString("body"), false);
            }
            JSONObject reply = response.optJSONObject("support_reply");
            // Support replies notify only when Entitlements reports a phone hint.
            if (reply != null && Entitlements.hasPhoneHint())
              ContentStore.showNotification("support:" + reply.optLong("id"),
                  "پاسخ پشتیبانی سعدی",
                  reply.optString("body"), true);
            ContentStore.mainHandler.post(new ResultNotifier(callback, 0));
          } catch (Exception ex) {
            // Any failure, including a missing content object, is reported as connection rather
            // than invalid_response.
            ContentStore.mainHandler.post(new ResultNotifier(callback, 1));
          } finally { synchronized (ContentStore.class) { ContentStore.refreshing = false; } }
          break;
        }
        case 1: this.callback.onResult("", this.json);
          break;
        default: this.callback.onResult("", this.json);
          break;
      }
    }
  }

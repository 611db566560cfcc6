/*
 * Delivers a fixed result to a callback and is meant to be posted to the main thread. Mode 0
 * passes the current ContentStore content with an empty error string. Modes 2 and 4 report
 * invalid_response, and mode 1, 3 or any other reports connection, each with null content.
 */
package app.billing;

import org.json.JSONObject;

public final class ResultNotifier implements Runnable {
    public final int mode;
    public final ResultCallback callback;

    public ResultNotifier(ResultCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public void run() {
      switch (mode) {
        case 0: {
          JSONObject content = ContentStore.getContent();
          this.callback.onResult("", content);
          break;
        }
        case 1: this.callback.onResult("connection", null);
          break;
        case 2: this.callback.onResult("invalid_response", null);
          break;
        case 3: this.callback.onResult("connection", null);
          break;
        case 4: this.callback.onResult("invalid_response", null);
          break;
        default: this.callback.onResult("connection", null);
          break;
      }
    }
  }

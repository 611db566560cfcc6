/*
 * Adapts a ResultCallback result to one of two targets by kind. Kind 0 wraps a content fetch; any
 * other kind ignores the result and runs a PurchaseFlow.
 */
package app.billing;

import org.json.JSONObject;

public final class CallbackForwarder implements ResultCallback {
    public final int kind;
    public final Object target;

    public CallbackForwarder(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onResult(String error, JSONObject content) {
      switch (kind) {
        case 0: {
          ResultCallback callback = (ResultCallback) target;
          if (content == null) {
            // A failed fetch must clear the refreshing flag here, under the same class lock,
            // because no ContentRefreshTask runs to clear it.
            synchronized (ContentStore.class) { ContentStore.refreshing = false; }
            callback.onResult(error, null);
          } else {
            // A successful response goes to the store's executor for processing off this thread.
            ContentStore.executor.execute(
                new ContentRefreshTask(content, callback));
          }
          break;
        }
        default: ((PurchaseFlow) target).run();
          break;
      }
    }
  }

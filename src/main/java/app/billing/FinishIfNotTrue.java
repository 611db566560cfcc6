package app.billing;

import android.app.Activity;
import android.webkit.ValueCallback;

import ir.fenrirel.poetbooks.MainActivity;

/** Finishes the host Activity when the evaluated script result is not {@code "true"}. */
public final class FinishIfNotTrue implements ValueCallback {
    public final MainActivity activity;

    public FinishIfNotTrue(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object result) {
        // Anything other than the exact string "true", including null or a JSON-quoted "\"true\"",
        // finishes the activity.
        if (!"true".equals(result)) activity.finish();
    }
}

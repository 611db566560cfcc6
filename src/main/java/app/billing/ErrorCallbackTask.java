/*
 * Delivers an EntitlementException's reason to a ResultCallback with no grant; every kind does the
 * same.
 */
package app.billing;

public final class ErrorCallbackTask implements Runnable {
    public final int kind;
    public final ResultCallback callback;
    public final EntitlementException error;

    public ErrorCallbackTask(ResultCallback callback, EntitlementException error, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                callback.onResult(error.reason, null);
                return;
            default:
                callback.onResult(error.reason, null);
        }
    }
}

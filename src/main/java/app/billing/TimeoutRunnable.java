/*
 * Delayed checks for a BillingClient session: mode 0 shows an error only if the session is still
 * open and waiting with no response, and any other mode clears busy and restarts restore.
 */
package app.billing;

public final class TimeoutRunnable implements Runnable {
  public final int mode;
  public final BillingClient session;

  public TimeoutRunnable(BillingClient session, int mode) {
    this.mode = mode;
    this.session = session;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        if (!session.closed && session.waiting && !session.responded)
          session
              .showError("پاسخی از بازار دریافت نشد؛ بازار و اتصال اینترنت را بررسی کن.");
        break;

      default:
        session.busy = false;
        session.startRestore();
        break;
    }
  }
}

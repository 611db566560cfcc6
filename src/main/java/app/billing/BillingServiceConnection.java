/*
 * Receives bind callbacks for the billing service and records each outcome in the shared
 * BillingClient fields. On connect it stores the service stub and queues a product check on the
 * executor; on disconnect or a dead or null binding it clears service, busy, connecting and
 * pendingAction, and the last two cases also unbind and clear bound.
 */
package app.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

public final class BillingServiceConnection implements ServiceConnection {
  public final BillingClient billing;

  public BillingServiceConnection(BillingClient billing) {
    this.billing = billing;
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    // A connection that arrives after the client closed is dropped, so no stub is stored and no
    // check starts.
    if (billing.closed) return;
    billing.service = IInAppBillingService.Stub.asInterface(binder);
    billing.executor.execute(new PurchaseCheckTask(this, 0));
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    billing.service = null;
    billing.busy = false;
    billing.connecting = false;
    billing.pendingAction = 0;
    billing.showMessage("ارتباط با بازار قطع شد؛ دوباره تلاش کن.");
  }

  @Override
  public void onNullBinding(ComponentName name) {
    // A null binding is handled exactly like a dead one, including the unbind.
    onBindingDied(name);
  }

  @Override
  public void onBindingDied(ComponentName name) {
    billing.service = null;
    billing.busy = false;
    billing.connecting = false;
    billing.pendingAction = 0;
    try {
      billing.context.unbindService(this);
    } catch (Exception ignored) {
    }
    billing.bound = false;
    billing.showMessage("اتصال به بازار نیاز به بررسی دوباره دارد.");
  }
}

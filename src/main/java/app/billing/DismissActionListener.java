/*
 * On dialog dismissal, runs the stored action only while Entitlements reports no phone hint, so
 * dismissing after a number is on file does nothing further.
 */
package app.billing;

import android.content.DialogInterface;

public final class DismissActionListener implements DialogInterface.OnDismissListener {
    public final ActionRunnable onDismissAction;

    public DismissActionListener(ActionRunnable onDismissAction) {
        this.onDismissAction = onDismissAction;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      if (!Entitlements.hasPhoneHint()) onDismissAction.run();
    }
  }

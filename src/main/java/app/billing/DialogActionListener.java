/*
 * Dialog button listener that chooses its action by number. Action 0 runs an optional Runnable,
 * treating null as no action; 1 runs a Runnable that must be non-null. Any other value finishes
 * the target Activity, as UpdateChecker's exit button does with 2.
 */
package app.billing;

import android.app.Activity;
import android.content.DialogInterface;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogActionListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      switch (action) {
        case 0: {
          Runnable afterDismiss = (Runnable) target;
          if (afterDismiss != null) afterDismiss.run();
          break;
        }
        case 1: ((Runnable) target).run();
          break;
        default: ((Activity) target).finish();
          break;
      }
    }
  }

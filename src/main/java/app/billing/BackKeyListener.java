/*
 * Turns the back key into a click on the given button: releasing it clicks, and both press and
 * release are consumed, so the dialog's default back handling never runs.
 */
package app.billing;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
  public final Button button;

  public BackKeyListener(Button button) {
    this.button = button;
  }

  @Override
  public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      button.performClick();
      return true;
    }
    return keyCode == KeyEvent.KEYCODE_BACK;
  }
}

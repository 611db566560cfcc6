package app.billing;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/** Pads the content frame by the system bars' insets, since Android 15 draws behind them. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }
}

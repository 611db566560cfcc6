/*
 * Restyles an AlertDialog as it is shown: the window gets a rounded background, dimming, a width
 * cap and right-to-left layout, then each visible button is pulled out of the dialog's button bar
 * and restacked in one full-width vertical column. All the work happens in onShow, so the listener
 * must be set on the dialog before it is shown.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/** Styles an AlertDialog's window and stacks its buttons when it is shown. */
public final class DialogStyler implements DialogInterface.OnShowListener {
    public final StyledDialogBuilder theme;
    public final AlertDialog dialog;

    public DialogStyler(StyledDialogBuilder theme, AlertDialog dialog) {
        this.theme = theme;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface ignoredDialog) {
        Context activity = theme.activity;
        Window window = dialog.getWindow();
        // A null window means nothing is styled, the buttons included.
        if (window == null) return;
        window.setBackgroundDrawable(PurchaseHelper.createRoundedDrawable(
                activity, 26, 0xFF123039, 0xFF001A22, 0xFF635C39));
        window.setDimAmount(0.75f);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Width is the smaller of the screen width less 28 dp and 440 dp, so narrow screens keep a
        // margin and wide screens are capped; height follows the content.
        window.setLayout(Math.min(screenWidth - theme.dpToPx(28), theme.dpToPx(440)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        View decor = window.getDecorView();
        decor.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        theme.applyStyleRecursive(decor);
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button's parent is taken as the button bar; without it the default button
        // layout is left untouched.
        if (positiveButton == null || !(positiveButton.getParent() instanceof ViewGroup)) return;
        ViewGroup buttonBar = (ViewGroup) positiveButton.getParent();
        ArrayList<Button> buttons = new ArrayList<>();
        // This order sets the stacking order: positive on top, then negative, then neutral.
        int[] ids = {
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL
        };
        for (int id : ids) {
            Button button = dialog.getButton(id);
            if (button == null || button.getVisibility() != View.VISIBLE) continue;
            ((ViewGroup) button.getParent()).removeView(button);
            PurchaseHelper.styleButton(button, id == DialogInterface.BUTTON_POSITIVE);
            buttons.add(button);
        }
        // Clears whatever is left in the bar and drops its minimum height so it fits the column.
        buttonBar.removeAllViews();
        buttonBar.setMinimumHeight(0);
        buttonBar.setPadding(theme.dpToPx(20), theme.dpToPx(4),
                theme.dpToPx(20), theme.dpToPx(20));
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        for (Button button : buttons) {
            button.setMinHeight(theme.dpToPx(52));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = theme.dpToPx(9);
            column.addView(button, params);
        }
        buttonBar.addView(column, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The bar's own height is reset to wrap content so it grows to fit the stacked column.
        ViewGroup.LayoutParams barParams = buttonBar.getLayoutParams();
        barParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        buttonBar.setLayoutParams(barParams);
    }
}

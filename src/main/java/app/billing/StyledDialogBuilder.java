/*
 * Builds alert dialogs in the app's dark, gold-accented style. create attaches a DialogStyler as
 * the show listener, so styling runs each time the dialog appears, and show is overridden to go
 * through that create. setStyledTitle adds a two-line centered header. applyStyleRecursive walks a
 * view tree, translating text, enlarging fonts, and applying the app typeface and colors. The weak
 * text-size cache lets repeated styling of the same view start from its original size.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

public final class StyledDialogBuilder extends AlertDialog.Builder {
  /**
   * Weak keys let styled views be collected along with their dialog.
   */
  public final WeakHashMap<TextView, Float> textSizeCache = new WeakHashMap<>();
  public final Activity activity;

  public StyledDialogBuilder(Activity activity) {
    super(activity, android.R.style.Theme_Material_Dialog_Alert);
    this.activity = activity;
  }

  @Override
  public AlertDialog create() {
    AlertDialog dialog = super.create();
    dialog.setOnShowListener(new DialogStyler(this, dialog));
    return dialog;
  }

  @Override
  public AlertDialog show() {
    // Routes through the overridden create so the styling listener is attached before showing.
    AlertDialog dialog = create();
    dialog.show();
    return dialog;
  }

  public final void setStyledTitle(String label, String heading) {
    LinearLayout header = new LinearLayout(activity);
    header.setOrientation(LinearLayout.VERTICAL);
    header.setGravity(Gravity.CENTER_HORIZONTAL);
    header.setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(8));

    TextView gold = new TextView(activity);
    gold.setText(label);
    gold.setTextColor(0xffecbd51);
    gold.setTextSize(12);
    gold.setGravity(Gravity.CENTER);
    header.addView(gold);

    TextView title = new TextView(activity);
    title.setText(heading);
    title.setTextColor(0xfffae7b3);
    title.setTextSize(21);
    title.setTypeface(PurchaseHelper.loadTypeface(activity), Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, dpToPx(6), 0, dpToPx(6));
    header.addView(title, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    setCustomTitle(header);
  }

  public final int dpToPx(int dp) {
    // Rounds dp times the screen density; for example, 24 dp at density 2.75 gives 66 px.
    return Math.round(dp * activity.getResources().getDisplayMetrics().density);
  }

  public final void applyStyleRecursive(View view) {
    if (view instanceof TextView) {
      TextView tv = (TextView) view;
      // EditText content is user input and is left untranslated; only its hint is translated.
      if (!(tv instanceof EditText))
        tv.setText(ContentStore.translateText(tv.getText().toString()));
      if (tv.getHint() != null)
        tv.setHint(ContentStore.translateText(tv.getHint().toString()));
      // Without the cache, each pass would enlarge the already enlarged size: 20 px would become
      // 31, then about 48.
      Float defaultSize = textSizeCache.get(tv);
      if (defaultSize == null) {
        defaultSize = tv.getTextSize();
        textSizeCache.put(tv, defaultSize);
      }
      tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize * 1.55f);
      // Keeps the view's existing style, such as bold, while swapping in the app typeface.
      tv.setTypeface(PurchaseHelper.loadTypeface(activity), tv.getTypeface() == null ? Typeface.NORMAL : tv.getTypeface().getStyle());
      // Gold text keeps its accent color; every other color becomes the pale body color.
      if (tv.getCurrentTextColor() != 0xffecbd51)
        tv.setTextColor(0xfffae7b3);
      tv.setLineSpacing(dpToPx(3), 1f);
    }
    if (view instanceof EditText) {
      EditText edit = (EditText) view;
      edit.setHintTextColor(0xffb6c5c0);
      edit.setBackgroundTintList(ColorStateList.valueOf(0xffecbd51));
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++)
        applyStyleRecursive(group.getChildAt(index));
    }
  }
}

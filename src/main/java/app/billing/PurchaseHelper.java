/*
 * Builds the purchase screens and runs the integrity checks around them. The styling helpers make
 * right-to-left views, and showPurchaseDialog, showPhoneDialog and openCheckout put those views
 * into dialogs, passing each button action to a listener class. showPhoneDialog and openCheckout
 * keep their dialogs in the static fields phoneDialog and checkoutDialog, so a second call made
 * while one is showing returns without opening another. openCheckout throws until
 * Entitlements.hasPhoneHint() is true. The other static methods check the app signing certificate,
 * Ed25519 signatures, timestamp windows and a server key pin, and load a bundled JSON config.
 */
package app.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so callers use it through the class name
 * rather than through instances.
 */
public abstract class PurchaseHelper {

    /**
     * Assigned by openCheckout before the dialog is shown; while it is non-null and showing,
     * openCheckout returns early instead of opening a second checkout.
     */
    public static Dialog checkoutDialog;
    /**
     * Holds whichever dialog showPhoneDialog showed last, either the confirmation or the entry
     * form; isShowing() is checked on it to avoid stacking dialogs.
     */
    public static AlertDialog phoneDialog;

    /**
     * primary swaps the pressed and default gradients and the text colour, and makes the text
     * bold. The text may wrap up to three lines.
     */
    public static void styleButton(Button button, boolean primary) {
        Context context = button.getContext();
        int normalTop = 0xff113038;
        int normalBottom = 0xff001a22;
        int pressedTop = 0xffd4a23e;
        int accent = 0xffecbd51;
        int ink = primary ? 0xff381b0e : 0xfffae7b3;
        StateListDrawable states = new StateListDrawable();
        // Order matters because a StateListDrawable uses the first state set that matches, and the
        // empty set added last matches everything. If it came first, the disabled and pressed
        // looks would never appear.
        states.addState(new int[]{-android.R.attr.state_enabled}, createRoundedDrawable(context, 14,
                normalTop, normalBottom, 0xff49605d));
        states.addState(new int[]{android.R.attr.state_pressed}, createRoundedDrawable(context, 14,
                primary ? pressedTop : 0xff22464a, primary ? accent : normalTop, accent));
        states.addState(new int[]{}, createRoundedDrawable(context, 14,
                primary ? 0xfffae7b3 : normalTop, primary ? accent : normalBottom, primary ? accent : 0xff635c39));
        button.setBackground(states);
        // Clears any theme tint so the gradient colours show exactly as given.
        button.setBackgroundTintList(null);
        // Disabled buttons get a muted text colour; every other state uses ink.
        button.setTextColor(new android.content.res.ColorStateList(new int[][]{
                {-android.R.attr.state_enabled}, {}}, new int[]{0xffb6c5c0, ink}));
        button.setAllCaps(false);
        Typeface typeface = loadTypeface(context);
        button.setTypeface(typeface, primary ? Typeface.BOLD : Typeface.NORMAL);
        button.setTextSize(22.0f);
        button.setSingleLine(false);
        button.setMaxLines(3);
        button.setGravity(Gravity.CENTER);
        // Padding is 12 dp scaled by screen density, e.g. 12 × 2.0 = 24 px on each side.
        int pad = Math.round(12 * context.getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
    }

    /**
     * Loads the font from assets on every call. Any failure, such as a missing file, falls back to
     * Typeface.DEFAULT, so callers get a usable typeface either way.
     */
    public static Typeface loadTypeface(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "poetbook/assets/Pen-Maryam-Hafez.ttf");
        } catch (Exception ignored) {
            return Typeface.DEFAULT;
        }
    }

    /**
     * size goes through TextView.setTextSize, so it is in sp. Line spacing adds 3 dp, and text
     * direction is fixed to right-to-left.
     */
    public static TextView createTextView(Activity activity, String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(loadTypeface(activity));
        view.setLineSpacing(dpToPx(activity, 3), 1.0f);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        return view;
    }

    /**
     * The row is right-to-left, so the 28×28 dp step badge sits at the start edge. The label takes
     * the remaining width through zero width and weight 1. Each row sits 14 dp below the view
     * before it.
     */
    public static void addStepRow(Activity activity, LinearLayout parent, String step, String text) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.TOP);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dpToPx(activity, 14);
        parent.addView(row, rowParams);

        TextView number = createTextView(activity, step, 13, 0xffecbd51);
        number.setGravity(Gravity.CENTER);
        number.setBackground(createRoundedDrawable(activity, 12, 0xff113038, 0xff001a22, 0));
        LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(
                dpToPx(activity, 28), dpToPx(activity, 28));
        row.addView(number, numberParams);

        TextView label = createTextView(activity, text, 13, 0xfffae7b3);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textParams.setMarginStart(dpToPx(activity, 10));
        row.addView(label, textParams);
    }

    /**
     * Returns early for a finishing or destroyed activity so no dialog window is attached to it.
     * Nothing happens until the positive button, which passes onContinue to DialogActionListener
     * with mode 1. The negative button has a null listener, so it only closes the dialog.
     */
    public static void showPurchaseDialog(final Activity activity, final Runnable onContinue) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dpToPx(activity, 24), dpToPx(activity, 8), dpToPx(activity, 24), dpToPx(activity, 10));
        LinearLayout priceBox = new LinearLayout(activity);
        priceBox.setOrientation(LinearLayout.VERTICAL);
        priceBox.setGravity(Gravity.CENTER);
        priceBox.setPadding(dpToPx(activity, 16), dpToPx(activity, 12), dpToPx(activity, 16), dpToPx(activity, 12));
        priceBox.setBackground(createRoundedDrawable(activity, 20, 0xff113038, 0xff001a22, 0xff635c39));
        TextView priceLabel = createTextView(activity, "مبلغ کل · اشتراک ۳۰روزه", 12, 0xffb6c5c0);
        priceLabel.setGravity(Gravity.CENTER);
        priceBox.addView(priceLabel);
        TextView totalPrice = createTextView(activity, "۱۰۰٬۰۰۰ تومان", 29, 0xfffae7b3);
        totalPrice.setGravity(Gravity.CENTER);
        totalPrice.setTypeface(loadTypeface(activity), Typeface.BOLD);
        priceBox.addView(totalPrice);
        LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.addView(priceBox, priceParams);
        addStepRow(activity, content, "۱", "شمارهٔ پیگیری ثبت شد؛ پرداخت داخل همین برنامه باز می‌شود.");
        addStepRow(activity, content, "۲",
                "اگر خرید چهارقسطی برای حسابت فعال باشد، هر قسط ۲۵٬۰۰۰ تومان است. اگر «پرداخت نقدی» نمایش داده شد، می‌توانی کل مبلغ را یکجا بپردازی. روش‌های قابل‌استفاده را اسنپ‌پی مشخص می‌کند.");
        addStepRow(activity, content, "۳",
                "پس از دیدن پیام «پرداخت موفق»، می‌توانی به برنامه برگردی و منتظر بررسی پشتیبانی ما باشی. «بازگشت به فال سعدی + کتاب» و سپس «پرداخت کردم؛ بررسی و فعال‌سازی» را بزن؛ پس از تأیید، پیامک فعال‌سازی برایت می‌فرستیم.");
        TextView note = createTextView(activity,
                "اگر وجه کسر شد، دوباره پرداخت نکن؛ همراهت هستیم تا نتیجه بررسی شود.", 12, 0xffecbd51);
        note.setPadding(dpToPx(activity, 12), dpToPx(activity, 12), dpToPx(activity, 12), dpToPx(activity, 12));
        note.setBackground(createRoundedDrawable(activity, 16, 0xff113038, 0xff113038, 0));
        LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        noteParams.topMargin = dpToPx(activity, 12);
        content.addView(note, noteParams);

        // The scroll view lets the long step texts be reached on short screens.
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(content);

        StyledDialogBuilder builder = new StyledDialogBuilder(activity);
        builder.setStyledTitle("پرداخت امن با اسنپ‌پی", "چند قدم تا همراهی بیشتر");
        builder.setView(scroll);
        builder.setPositiveButton("ادامه با اسنپ‌پی", new DialogActionListener(onContinue, 1)
        ).setNegativeButton("فعلاً نه", null)
                .show();
    }

    /**
     * Converts dp to px by multiplying by density and rounding, e.g. 24 dp at density 2.75 gives
     * round(66.0) = 66 px.
     */
    public static int dpToPx(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a top-to-bottom two-colour gradient with the corner radius scaled from dp. A
     * strokeColor of 0 means no border, so fully transparent black cannot be used as a border
     * colour. The stroke is 1 px wide, not 1 dp.
     */
    public static GradientDrawable createRoundedDrawable(Context context, int radiusDp, int topColor, int bottomColor, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{topColor, bottomColor});
        drawable.setCornerRadius(radiusDp * context.getResources().getDisplayMetrics().density);
        if (strokeColor != 0) drawable.setStroke(1, strokeColor);
        return drawable;
    }

    /**
     * Returns true only if the package name matches, exactly one signer is reported, and the
     * lowercase hex SHA-256 of that signer's certificate equals the trimmed text of the
     * billing/release-cert.txt asset. Any exception, including a missing asset, returns false.
     */
    public static boolean verifyAppSignature(Context context) {
        if (context == null || !"app.example.poetry".equals(context.getPackageName())) return false;
        try {
            PackageManager packageManager = context.getPackageManager();
            // On API 28 and later the signing-certificates flag and signingInfo are used; older
            // releases read the signatures field.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                            PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
            // Having no signers or more than one counts as a mismatch, not as an error.
            if (signers == null || signers.length != 1) return false;
            byte[] certificate = signers[0].toByteArray();
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder observed = new StringBuilder();
            for (byte value : digest.digest(certificate)) {
                // Masking with 0xff and %02x gives two lowercase digits per byte, e.g. byte -1
                // becomes "ff". The 32 digest bytes become 64 characters.
                observed.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            String expected;
            try (java.io.InputStream configStream = context.getAssets().open("billing/release-cert.txt")) {
                ByteArrayOutputStream certificateText = new ByteArrayOutputStream();
                byte[] chunk = new byte[128];
                int bytesRead;
                while ((bytesRead = configStream.read(chunk)) != -1) {
                    certificateText.write(chunk, 0, bytesRead);
                }
                // Trimming removes a trailing newline in the asset. The comparison below is
                // case-sensitive, so the asset must hold lowercase hex.
                expected = certificateText.toString("UTF-8").trim();
            }
            return expected.equals(observed.toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * When Entitlements.hasPhoneHint() is true, a confirmation is shown whose Continue button
     * passes onConfirmed to DialogActionListener with mode 0. Otherwise a phone entry form is
     * shown. Either dialog is stored in phoneDialog.
     */
    public static void showPhoneDialog(final Activity activity, final Runnable onConfirmed) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (phoneDialog != null && phoneDialog.isShowing()) return;
        if (Entitlements.hasPhoneHint()) {
            StyledDialogBuilder confirmation = new StyledDialogBuilder(activity);
            confirmation.setStyledTitle("خریدت محفوظ می‌ماند", "پیگیری و بازیابی خرید");
            phoneDialog = confirmation
                    .setMessage("شمارهٔ پیگیری: " + (Entitlements.hasPhoneSession() ?
                            Entitlements.prefs().getString("phone_hint", "") : "")
                    + "\n\nخرید بازار و مایکت با حساب همان فروشگاه بازیابی می‌شود. خرید اسنپ‌پی پس از تأیید پرداخت در همین برنامه فعال می‌شود؛ برای انتقال به گوشی دیگر، شناسهٔ پرداخت را برای پشتیبانی بفرست.")
                    .setPositiveButton("ادامه", new DialogActionListener(onConfirmed, 0))
                    .setNegativeButton("بستن", null).show();
            return;
        }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setPadding(scaleDp(activity, 24), scaleDp(activity, 8), scaleDp(activity, 24),
                scaleDp(activity, 12));
        content.addView(createNoteText(activity, "شمارهٔ همراهت را برای ثبت خرید و پیگیری وارد کن. در این نسخه کد پیامک لازم نیست."));

        final EditText phone = new EditText(activity);
        phone.setHint("شمارهٔ همراه، مانند ۰۹۱۲…");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setSingleLine();
        phone.setMinHeight(scaleDp(activity, 64));
        // Input is limited to 24 characters, and the phone input type brings up a dial-pad
        // keyboard.
        phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        // Left-to-right direction keeps the digits in order inside the right-to-left layout.
        phone.setTextDirection(View.TEXT_DIRECTION_LTR);
        content.addView(phone, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView message = createNoteText(activity,
                "برای اسنپ‌پی از شمارهٔ خریدار استفاده کن. خریدهای قبلی با رسید فروشگاه یا تأیید پرداخت پشتیبانی بازیابی می‌شوند.");
        content.addView(message);
        StyledDialogBuilder builder = new StyledDialogBuilder(activity);
        builder.setStyledTitle("بدون انتظار برای پیامک", "ثبت شمارهٔ پیگیری");
        phoneDialog = builder
                .setView(content)
                .setPositiveButton("ثبت شماره و ادامه", null)
                .setNegativeButton("بعداً", null)
                .show();
        // getButton returns the button only after show(), so this line must come after it.
        // ButtonClickListener receives the button, message view, input field and dialog.
        Button ok = phoneDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setOnClickListener(new ButtonClickListener(ok, message, phone, phoneDialog, onConfirmed, 0));
    }

    /**
     * The URL and activity checks throw SecurityException before the already-showing check, so an
     * invalid URL throws even while a checkout is open. The WebView starts hidden behind a loading
     * text.
     */
    public static void openCheckout(Activity activity, String url, PurchaseFlow flow) throws JSONException {
        if (!isValidCheckoutUrl(url) || activity.isFinishing() || activity.isDestroyed()) {
            throw new SecurityException("Invalid checkout");
        }
        if (checkoutDialog != null && checkoutDialog.isShowing()) return;
        if (!Entitlements.hasPhoneHint()) {
            throw new SecurityException("Verified phone required");
        }
        // Missing stored values default to "" and 0. expires_at divides the stored number by 1000
        // with integer division, e.g. 90500 becomes 90.
        JSONObject resumePayload = new JSONObject()
                .put("device", Entitlements.deviceHash)
                .put("session", new JSONObject()
                        .put("session", Entitlements.prefs().getString("phone_session", ""))
                        .put("expires_at", Entitlements.prefs().getLong("phone_expires", 0) / 1000)
                        .put("phone_hint", Entitlements.prefs().getString("phone_hint", "")));
        // Any fragment is dropped and in_app=1 and continue=1 are appended. appendQueryParameter
        // adds to the query already in the URL rather than replacing it.
        final String checkoutUrl = Uri.parse(url).buildUpon()
                .fragment(null)
                .appendQueryParameter("in_app", "1")
                .appendQueryParameter("continue", "1")
                .build()
                .toString();
        final Dialog checkout = new Dialog(activity,
                android.R.style.Theme_Material_Light_NoActionBar);
        // Stored before show() so the isShowing check at the top sees this dialog on a later call.
        checkoutDialog = checkout;
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xff001a22);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Button header = new Button(activity);
        header.setText("بازگشت به فال سعدی + کتاب");
        styleButton(header, false);
        root.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 54)));
        ProgressBar progress = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(activity, 3)));
        WebView web = new WebView(activity);
        web.setTag("hafez.checkout.web");
        web.setBackgroundColor(0xffffffff);
        // The WebView and the loading text both use zero height and weight 1. While the WebView is
        // GONE, the loading text fills the space.
        root.addView(web, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView loading = createTextView(activity, "در حال اتصال امن به اسنپ‌پی…", 17, 0xfffae7b3);
        loading.setGravity(Gravity.CENTER);
        loading.setPadding(dpToPx(activity, 24), dpToPx(activity, 40), dpToPx(activity, 24),
                dpToPx(activity, 40));
        root.addView(loading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        web.setVisibility(View.GONE);
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are on for the checkout page. File and content access are
        // off, mixed content is blocked, and pages cannot open new windows.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        CookieManager.getInstance().setAcceptCookie(true);
        // First-party cookies are accepted globally, but third-party cookies are refused for this
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Single-element arrays let the listener objects change flags that this method and those
        // objects share, which captured final locals cannot do.
        final boolean[] initialLoad = new boolean[]{true};
        final boolean[] leftCheckout = new boolean[]{false};
        final CheckoutDialogController controller = new CheckoutDialogController(activity, checkout, web);
        // The progress bar is handed to the chrome client with mode 1; the WebView client gets the
        // views, dialog, payload, flags and controller.
        web.setWebChromeClient(new MultiModeChromeClient(progress, 1));
        web.setWebViewClient(new CheckoutWebViewClient(
            web, loading, leftCheckout, root, checkout, activity, resumePayload, initialLoad, controller));
        header.setOnClickListener(new ButtonClickListener(root, checkout, web, checkoutUrl, controller, 1));
        // The back-key listener is given the header button.
        checkout.setOnKeyListener(new BackKeyListener(header));
        checkout.setContentView(root);
        // On dismiss, the listener receives the controller, the WebView and the caller's flow.
        checkout.setOnDismissListener(new WebViewDismissListener(controller, web, flow));
        checkout.show();
        // The window is resized after show() so the dialog fills the screen. getWindow() may
        // return null, hence the check.
        if (checkout.getWindow() != null) {
            checkout.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
        // Loading starts last, after all clients and listeners are attached, so they see the first
        // request.
        web.loadUrl(checkoutUrl);
    }

    /**
     * Maps server error codes to user messages, and unknown codes fall back to a connection
     * message. A null code throws NullPointerException, since a switch on a String calls hashCode
     * on it.
     */
    public static String errorMessage(String code) {
        switch (code) {
            case "invalid_phone": return "شمارهٔ همراه را درست وارد کن؛ مانند ۰۹۱۲۱۲۳۴۵۶۷.";
            case "sms_unavailable": case "sms_not_ready": return "ارسال کد ورود فعلاً در دسترس نیست؛ کمی بعد دوباره تلاش کن.";
            case "otp_rate_limited": case "registration_rate_limited": return "تعداد درخواست‌ها زیاد شده؛ کمی بعد دوباره تلاش کن.";
            case "otp_invalid": return "کد نادرست، منقضی یا قبلاً استفاده شده است. دوباره بررسی کن یا کد تازه بگیر.";
            case "access_already_active": return "اشتراک شما فعال است؛ بازیابی خرید قبلی را بزن.";
            case "login_required": return "برای ادامه دوباره وارد حساب فال سعدی + کتاب شو.";
            case "transfer_rate_limited": return "تعداد انتقال اشتراک زیاد شده؛ فردا دوباره تلاش کن.";
            case "invalid_response": return "پاسخ تأیید اشتراک معتبر نبود. دوباره پرداخت نکن؛ بازیابی را امتحان کن یا به پشتیبانی پیام بده.";
            default: return "ارتباط با سرور فال سعدی + کتاب برقرار نشد؛ اینترنت را بررسی کن و دوباره تلاش کن.";
        }
    }

    /**
     * Accepts only the https scheme, the exact host, the exact path with its trailing slash, no
     * port or port 443, and no user info. The query string is not checked, so extra parameters
     * still pass.
     */
    public static boolean isValidCheckoutUrl(String value) {
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme()) && "poetry.example".equals(uri.getHost())
                && "/poets/saadi/checkout/".equals(uri.getPath())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getUserInfo() == null;
    }

    /**
     * Unlike createTextView, this sets no custom typeface or text direction. The size is 14 sp
     * with 8 dp of vertical padding.
     */
    public static TextView createNoteText(Activity activity, String text) {
        TextView note = new TextView(activity);
        note.setText(text);
        note.setTextSize(14);
        note.setTextColor(0xfffae7b3);
        note.setPadding(0, scaleDp(activity, 8), 0, scaleDp(activity, 8));
        return note;
    }

    /**
     * Performs the same density multiply and rounding as dpToPx.
     */
    public static int scaleDp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Reads the asset in 4 KB chunks and checks the size after each write. A 65536-byte file
     * loads, but a 17th full chunk makes 69632 bytes and throws IllegalStateException. Content
     * that is not a JSON object throws JSONException.
     */
    public static JSONObject loadAuthorConfig(Context context) throws IOException, JSONException {
        try (InputStream stream = context.getAssets().open("poetbook/author-config.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
                if (buffer.size() > 65536) throw new IllegalStateException("author_metadata");
            }
            return new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
        }
    }

    /**
     * All conditions must hold: issuedAt in [0, now], validUntil between issuedAt and now +
     * 316224000, duration in 1..3660, and createdAt in [0, validUntil] and at most now + 60.
     * Example: issuedAt 100, now 200, validUntil 500, createdAt 250, duration 30 passes because
     * 250 ≤ 260.
     */
    public static boolean isValidTimeWindow(long issuedAt, long validUntil, long now, long createdAt, int duration) {
        return issuedAt >= 0 && issuedAt <= now && validUntil >= issuedAt
                && validUntil <= 316224000L + now
                && duration >= 1 && duration <= 10 * 366
                && createdAt >= 0 && createdAt <= validUntil
                && createdAt <= now + 60;
    }

    /**
     * rawKey goes into X509EncodedKeySpec, so it must be DER-encoded SubjectPublicKeyInfo. If the
     * platform reports Ed25519 missing, verification is retried with the net.i2p EdDSAEngine over
     * SHA-512. InvalidKeySpecException and other errors propagate.
     */
    public static boolean verifyEd25519Signature(byte[] rawKey, byte[] payload, byte[] signature)
            throws java.security.InvalidKeyException, NoSuchAlgorithmException,
            java.security.SignatureException, java.security.spec.InvalidKeySpecException {
        if (signature.length != 64) return false;
        // Reject signatures whose little-endian S scalar is not below the Ed25519 group order.
        byte[] littleScalar = new byte[32];
        // Reverses bytes 32..63, the S half, into big-endian order; signum 1 makes BigInteger read
        // them as unsigned.
        for (int i = 0; i < 32; i++) littleScalar[i] = signature[63 - i];
        BigInteger scalar = new BigInteger(1, littleScalar);
        BigInteger order = new BigInteger("1000000000000000000000000000000014def9dea2f79cd65812631a5cf5d3ed", 16);
        if (scalar.compareTo(order) >= 0) return false;
        try {
            // Both getInstance calls can throw NoSuchAlgorithmException on platforms without
            // Ed25519, and either one leads to the fallback below.
            java.security.Signature verifier = java.security.Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(rawKey)));
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (NoSuchAlgorithmException unavailable) {
            java.security.Signature verifier = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
            verifier.initVerify(new EdDSAPublicKey(new X509EncodedKeySpec(rawKey)));
            verifier.update(payload);
            return verifier.verify(signature);
        }
    }

    /**
     * If endpoint_tls_pins exists, the pin for the connection's host is used; a host without an
     * entry gives "", which decodes to zero bytes and throws before connecting. Otherwise
     * tls_spki_sha256 is required, and getString throws JSONException if it is missing.
     */
    public static void verifyTlsPin(HttpsURLConnection connection, JSONObject metadata)
            throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject pins = metadata.optJSONObject("endpoint_tls_pins");
        String encoded = pins == null ? metadata.getString("tls_spki_sha256")
                : pins.optString(connection.getURL().getHost(), "");
        byte[] expected = Base64.decode(encoded, Base64.NO_WRAP);
        if (expected.length != 32) throw new SecurityException("Invalid API TLS pin");
        // getServerCertificates needs an established connection and throws IllegalStateException
        // before one exists.
        connection.connect();
        java.security.cert.Certificate[] certificates = connection.getServerCertificates();
        if (certificates.length == 0) throw new SSLPeerUnverifiedException("API TLS pin mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Hashes the encoded public key of the first certificate in the server's chain and
        // compares it with MessageDigest.isEqual.
        if (!MessageDigest.isEqual(expected, digest.digest(certificates[0].getPublicKey().getEncoded()))) {
            throw new SSLPeerUnverifiedException("API TLS pin mismatch");
        }
    }

}

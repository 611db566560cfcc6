/*
 * Drives the WebView in the checkout dialog, letting only https pages load, cancelling on
 * certificate errors, and switching between page, status text and a dark loading layer by whether
 * each URL passes PurchaseHelper.isValidCheckoutUrl. pendingFlags and resumeFlags are one-element
 * arrays shared with whoever built this client, so flags set or cleared here are seen there. A
 * finished checkout load calls a resume function in the page with the payload.
 */
package app.billing;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public final class CheckoutWebViewClient extends WebViewClient {
  public final WebView webView;
  public final TextView statusText;
  public final boolean[] pendingFlags;
  public final LinearLayout loadingLayout;
  public final Dialog dialog;
  public final Activity activity;
  public final JSONObject payload;
  public final boolean[] resumeFlags;
  public final CheckoutDialogController controller;

  public CheckoutWebViewClient(WebView webView, TextView statusText, boolean[] pendingFlags, LinearLayout loadingLayout,
      Dialog dialog, Activity activity, JSONObject payload, boolean[] resumeFlags, CheckoutDialogController controller) {
    this.webView = webView;
    this.statusText = statusText;
    this.pendingFlags = pendingFlags;
    this.loadingLayout = loadingLayout;
    this.dialog = dialog;
    this.activity = activity;
    this.payload = payload;
    this.resumeFlags = resumeFlags;
    this.controller = controller;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri uri = request.getUrl();
    String scheme = uri.getScheme();
    // Only https URLs without user info may load; everything else is blocked.
    return !"https".equals(scheme) || uri.getUserInfo() != null;
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    // Never proceed on SSL errors.
    handler.cancel();
    Toast.makeText(activity, "ارتباط امن پرداخت برقرار نشد؛ دوباره پرداخت نکن.", Toast.LENGTH_LONG).show();
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    // The page stays hidden behind the status text until a non-checkout page commits or finishes
    // loading.
    webView.setVisibility(View.GONE);
    statusText.setVisibility(View.VISIBLE);
    if (!PurchaseHelper.isValidCheckoutUrl(url)) {
      // Leaving the checkout URL marks a payment as possibly in progress, so the next checkout
      // load opens the return dialog.
      pendingFlags[0] = true;
      loadingLayout.setVisibility(View.VISIBLE);
      loadingLayout.setBackgroundColor(0xFF001A22);
      if (dialog.getWindow() != null) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0xFF001A22));
      }
    } else if (pendingFlags[0] || Uri.parse(url).getQueryParameter("returned") != null) {
      // Back on a checkout URL after an outside page, or with a returned parameter, the loading
      // layer and dark window background are removed.
      loadingLayout.setVisibility(View.INVISIBLE);
      if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
  }

  @Override
  public void onPageCommitVisible(WebView view, String url) {
    if (!PurchaseHelper.isValidCheckoutUrl(url)) {
      statusText.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    // Callbacks arriving after the dialog closed do nothing, including the fill below.
    if (!dialog.isShowing()) return;
    if (PurchaseHelper.isValidCheckoutUrl(url)) {
      webView.setVisibility(View.GONE);
      try {
        // resumeFlags[0] is sent as the second argument and then cleared, so only the first
        // checkout load after it is set passes true; the third argument is always true.
        String js = "window.hafezCheckoutResume&&window.hafezCheckoutResume(" + payload.toString() + ","
            + resumeFlags[0] + ",true);";
        resumeFlags[0] = false;
        view.evaluateJavascript(js, null);
        // The flag is cleared before opening the return dialog so a later reload of the checkout
        // page does not open it again.
        if (pendingFlags[0] || Uri.parse(url).getQueryParameter("returned") != null) {
          pendingFlags[0] = false;
          controller.showPaymentReturnDialog();
        }
      } catch (Exception ex) {
        // Any exception while building or running the resume step closes the dialog.
        dialog.dismiss();
      }
    } else {
      statusText.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);
    }

    // On this SnappPay page, fill the amount field with 100000 if it is still empty.
    Uri uri = Uri.parse(url);
    // Only scheme, host and path are compared, so any query string on this page still triggers the
    // fill.
    if ("https".equals(uri.getScheme())
        && "social.snapppay.site".equals(uri.getHost())
        && "/ky4vo".equals(uri.getPath())) {
      // The script polls every 150 ms, giving up after 100 misses, about 15 seconds; it sets the
      // value through the native setter and fires input and change events so the page's own
      // scripts see the new value.
      String js = "(()=>{let tries=0;const timer=setInterval(()=>{"
          + "const e=document.getElementById('amount-input');"
          + "if(!e){if(++tries>100)clearInterval(timer);return;}"
          + "clearInterval(timer);"
          + "if(!e.value){Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value').set.call(e,'100000');"
          + "e.dispatchEvent(new Event('input',{bubbles:true}));"
          + "e.dispatchEvent(new Event('change',{bubbles:true}));}"
          + "},150);return true})()";
      view.evaluateJavascript(js, null);
    }
  }
}

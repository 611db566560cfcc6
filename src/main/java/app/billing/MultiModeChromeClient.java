/*
 * Acts as one WebChromeClient whose mode decides what the target is and which hooks it handles. In
 * mode 0 the target is cast to MainActivity: permission requests are denied and file inputs open
 * an audio document picker. In mode 1 the target is cast to a ProgressBar that tracks page
 * loading. Every hook the current mode doesn't handle falls back to the default WebChromeClient
 * behaviour.
 */
package app.billing;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import ir.fenrirel.poetbooks.MainActivity;

public final class MultiModeChromeClient extends WebChromeClient {
    public final int mode;
    public final KeyEvent.Callback target;

    public MultiModeChromeClient(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        switch (mode) {
            case 0: request.deny(); break;
            default: super.onPermissionRequest(request); break;
        }
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        switch (mode) {
            case 1: ProgressBar bar = (ProgressBar) target;
                bar.setProgress(progress);
                // The bar hides at exactly 100 and shows again for any lower value, such as when a
                // new load starts.
                bar.setVisibility(progress == 100 ? ProgressBar.GONE : ProgressBar.VISIBLE); break;
            default: super.onProgressChanged(view, progress); break;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        switch (mode) {
            case 0: MainActivity activity = (MainActivity) target;
                // A pending callback is answered with null first, since the WebView won't open
                // another chooser until each one is answered.
                if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
                activity.filePathCallback = callback;
                Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*");
                try {
                    // The picked document is delivered to the activity's result handling under
                    // this request code.
                    activity.startActivityForResult(picker, 4817);
                } catch (Exception ignored) {
                    // If no picker can start, the chooser is answered with null and cleared, so a
                    // later file input can open it again.
                    activity.filePathCallback.onReceiveValue(null);
                    activity.filePathCallback = null;
                }
                // Returning true tells the WebView that this client has taken charge of the
                // callback.
                return true;
            default: return super.onShowFileChooser(webView, callback, params);
        }
    }
}

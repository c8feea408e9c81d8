/*
 * Shows an in-app web view for the app's own site and sends every other target elsewhere. onCreate
 * reads a "target" URL, routes shared pages to ExternalLinkActivity and opens other non-site URLs
 * outside the app via GUIUtils. Site URLs load here only when the current child account id is 0.
 * Each load goes through showUrl or the WebViewClient into setLastUrl, which keeps visitedUrls and
 * currentUrlIndex as a small back stack that onBackPressed walks. The clients intercept exit and
 * payment links and file-chooser requests, and onActivityResult answers the chooser or closes
 * after payment.
 */
package guru.gnom_dev.ui.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import guru.gnom_dev.R;
import guru.gnom_dev.bl.ErrorServices;
import guru.gnom_dev.bl.TrackUtils;
import guru.gnom_dev.entities_pack.ChildAccountEntity;
import guru.gnom_dev.misc.ExtendedPreferences;
import guru.gnom_dev.misc.GUIUtils;
import guru.gnom_dev.network.GnomApi;
import guru.gnom_dev.ui.activities.base.GnomActionBarActivity;
import guru.gnom_dev.ui.activities.misc.ExternalLinkActivity;
import guru.gnom_dev.ui.activities.payments.PaymentViaGoogleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewActivity extends GnomActionBarActivity {
    /**
     * History of loaded URLs; currentUrlIndex points at the shown entry, and -1 means the history
     * is empty.
     */
    private List<String> visitedUrls = new ArrayList<>();
    /**
     * Sent as extra request headers with every load; it holds mode=android and is set only on the
     * path that calls setupWebView.
     */
    Map<String, String> extraHeaders;
    private int currentUrlIndex = -1;
    @BindView(R.id.mainWebView)
    WebView mainWebView;

    @BindView(R.id.progressTextView)
    TextView progressTextView;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    private static final int FILECHOOSER_RESULTCODE = 101;
    public static final int REQUEST_SELECT_FILE = 100;
    public static final int REQUEST_PAY_GGL = 102;

    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback for the page's file input; at most one is held, and it is answered either
     * with the chooser result or with null.
     */
    public ValueCallback<Uri[]> uploadMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // "target" is looked up first in the intent extras, then in a nested "bundle" extra; with
        // neither the activity closes at once.
        String target = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            target = extras.getString("target");
        }
        if (target == null) {
            Bundle bundleExtra = getIntent().getBundleExtra("bundle");
            if (bundleExtra != null) {
                target = bundleExtra.getString("target");
            }
        }
        if (target == null) {
            finish();
            return;
        }

        // Shared pages are tested first because isGnomGuruWebSite rejects any URL containing the
        // shared path, so such a URL goes to ExternalLinkActivity.
        if ((isGnomSharedPage(target))) {
            Intent intent = new Intent(this, ExternalLinkActivity.class);
            intent.putExtra("param", target);
            startActivity(intent);
            finishCancel();
        } else if ((isGnomGuruWebSite(target)) && (ChildAccountEntity.getCurrent().id == 0)) {
            extraHeaders = new HashMap<>();
            extraHeaders.put("mode", "android");
            setupWebView(target);
            setTitle(R.string.app_web_name);
            updateToolbar(target);
            TrackUtils.onAction(this, "ShowWeb", "path", target);
        } else {
            GUIUtils.goToWebPage(this, target);
            finish();
        }
    }

    @Override
    protected void defineScreenInsets() {
        super.setupInsets(android.R.id.content, android.R.id.content);
    }

    @Override
    public void onBackPressed() {
        // At index 0 or -1 the activity closes with RESULT_OK. Otherwise the index steps back and
        // that URL reloads: with three entries at index 2, the index becomes 1, entry 1 reloads
        // without being added again, and entry 2 is removed.
        if (currentUrlIndex <= 0) {
            closeWithSuccess();
            super.onBackPressed();
        }
        if (currentUrlIndex >= 0) currentUrlIndex--;
        if (currentUrlIndex >= 0) showUrl(visitedUrls.get(currentUrlIndex));
        // drop history entries after the current position
        for (int i = visitedUrls.size() - 1; i > currentUrlIndex; i--) {
            if (i < 0) break;
            visitedUrls.remove(i);
        }
    }

    public void closeWithSuccess() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * True only for URLs under the API endpoint that do not contain the shared path.
     */
    private boolean isGnomGuruWebSite(String url) {
        String s = Uri.parse(url).toString();
        return isUnderEndPoint(s, GnomApi.getEndPoint()) && !s.contains(GnomApi.GNOM_END_POINT_SHARED);
    }

    private static boolean isUnderEndPoint(String url, String endPoint) {
        if (url == null || TextUtils.isEmpty(endPoint) || !url.startsWith(endPoint)) return false;
        if (endPoint.endsWith("/") || url.length() == endPoint.length()) return true;
        char next = url.charAt(endPoint.length());
        return next == '/' || next == '?' || next == '#';
    }

    private boolean isGnomSharedPage(String url) {
        String s = Uri.parse(url).toString();
        return s.contains(GnomApi.GNOM_END_POINT_SHARED);
    }

    /**
     * Plain substring test on the parsed URL against a fixed payment-site prefix.
     */
    private boolean isPayOnlineSite(String url) {
        String s = Uri.parse(url).toString();
        return s.contains("https://secure.payonlinesystem.com");
    }

    /**
     * Attaches the chrome client, settings, navigation client and download listener before the
     * first load, so the first page already uses them.
     */
    private void setupWebView(String lastUrl) {
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progressTextView != null) {
                    progressTextView.setText(progress + "%");
                    // Both progress views are hidden once loading passes 50 percent and nothing
                    // here shows them again for later pages.
                    if (progress > 50) {
                        progressTextView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // An earlier unanswered request is answered with null before the new one is
                // stored, so that page is not left waiting.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // The callback is dropped and false is returned, telling WebView this callback
                    // will not be invoked.
                    uploadMessage = null;
                    GUIUtils.makeToast(WebViewActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG);
                    return false;
                }
                return true;
            }

        });

        WebSettings webSettings = mainWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                if (url != null && url.endsWith("/exit")) {
                    finish();
                    return true;
                }
                if (url != null && url.contains("Payment/PayGoogle?")) {
                    try {
                        startGooglePaymentActivity(WebViewActivity.this, Uri.parse(url));
                    } catch (Exception e) {
                        ErrorServices.save(e);
                    }
                    return true;
                }

                setLastUrl(url);
                if (isGnomGuruWebSite(url)) {
                    view.loadUrl(url, extraHeaders);
                } else {
                    GUIUtils.goToWebPage(WebViewActivity.this, url);
                    // Leaving for the payment site sets a preference flag that another screen can
                    // read.
                    if (isPayOnlineSite(url)) {
                        ExtendedPreferences.setBool("NEED_SHOW_INFO_FAIL_PAYMENT", true);
                    }
                    finish();
                }
                updateToolbar(url);
                return true;
            }
        });
        mainWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Hands the file to the system DownloadManager with the WebView's cookies for the
                // URL, saving it to the public Downloads directory under a name guessed from the
                // URL, Content-Disposition and MIME type.
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookies);
                request.setDescription("Download file...");
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                dm.enqueue(request);

                GUIUtils.makeToast(WebViewActivity.this, "Downloading File", Toast.LENGTH_LONG);

            }

        });
        showUrl(lastUrl);
    }

    /**
     * Reads "tuntil" as a long and "data" as URL-decoded Base64 text turned into a UTF-8 string,
     * then starts PaymentViaGoogleActivity with REQUEST_PAY_GGL. A missing or malformed parameter
     * throws inside the try, is saved by ErrorServices, and nothing starts.
     */
    public static void startGooglePaymentActivity(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, PaymentViaGoogleActivity.class);
        try {
            String tuntil = uri.getQueryParameter("tuntil");
            String data = uri.getQueryParameter("data");

            intent.putExtra("tuntil", Long.parseLong(tuntil));
            byte[] decode = Base64.decode(URLUtil.decode(data.getBytes()), Base64.DEFAULT);
            intent.putExtra("data", new String(decode, "UTF-8"));
            activity.startActivityForResult(intent, REQUEST_PAY_GGL);
        } catch (Exception e) {
            ErrorServices.save(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if ((requestCode == FILECHOOSER_RESULTCODE) || (requestCode == REQUEST_SELECT_FILE)) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;
                // parseResult turns the chooser's result into the Uri array the page expects;
                // clearing the field afterwards lets the next request start fresh.
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            }
        }
        // Any return from the payment screen closes this activity through finishCancel.
        if (requestCode == REQUEST_PAY_GGL) {
            finishCancel();
        }
    }

    private void updateToolbar(String url) {
        View findViewById = findViewById(R.id.toolBarCover);
        if (findViewById != null) {
            // The cover view is hidden for URLs containing the endpoint and shown for all others.
            boolean saftyHide = Uri.parse(url).toString().contains(GnomApi.getEndPoint());
            findViewById.setVisibility(saftyHide ? View.GONE : View.VISIBLE);
        }
    }

    private void showUrl(String lastUrl) {
        // Loads with extraHeaders, then records the URL; setLastUrl skips it when it equals the
        // current entry, so reloading during back navigation adds no duplicate.
        mainWebView.loadUrl(lastUrl, extraHeaders);
        setLastUrl(lastUrl);
    }

    private void setLastUrl(String url) {
        String lastUrl = (currentUrlIndex < 0) ? "" : visitedUrls.get(currentUrlIndex);
        if (!TextUtils.equals(lastUrl, url)) {
            // URLs containing "/Error/" stay out of the history. A URL equal to the current entry
            // is not added again.
            if (url != null && !url.contains("/Error/")) {
                // New entries are always appended, and the index moves to the last one.
                visitedUrls.add(url);
                currentUrlIndex = visitedUrls.size() - 1;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity finishes its own teardown.
        mainWebView.destroy();
        super.onDestroy();
    }

    /**
     * The URL goes under "target", the first key onCreate reads; the two-argument overload passes
     * request code 0.
     */
    public static void start(Activity act, String uri, int requestCode) {
        Intent intent = new Intent(act, WebViewActivity.class);
        intent.putExtra("target", uri);
        act.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity act, String uri) {
        WebViewActivity.start(act, uri, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // moves the last sync time back by five minutes
        ExtendedPreferences.setLong("lastDBSynchTime", System.currentTimeMillis() - 300000L);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}

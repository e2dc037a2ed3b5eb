/*
 * Runs a card registration flow inside a WebView. On creation it builds an HTTP helper and Gson,
 * attaches a data fragment found or added under a tag, and asks that fragment for the registration
 * page, which returns through the RegistrationView callbacks as HTML loaded into the WebView. Page
 * scripts call back through a JavaScript bridge named "webview", which forwards JWE payloads and
 * error codes to the data fragment. A PIN request from the fragment shows a PIN overlay fragment,
 * and a PIN success continues to the OTP page through the data fragment. Outcomes go to the
 * NofService registration instance via onResult, and the page callbacks share a loading dialog and
 * a page-timeout timer.
 */
package com.quamera.nofsdk.request;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalnovex.netspay.host.OkhttpHelper;
import com.google.gson.Gson;
import com.quamera.nofsdk.R;
import com.quamera.nofsdk.internal.HttpClientFactory;
import com.quamera.nofsdk.internal.LoadingDialog;
import com.quamera.nofsdk.o.Logger;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

/**
 * Acts as the view for three sources: PIN overlay results, the data fragment's registration
 * callbacks, and cancellation of its own loading dialog, which it handles like a back press.
 */
public class NofRegistrationWebViewActivity extends AppCompatActivity implements PinOverlayFragment.PinBlockCallback, NofRegistrationDataFragment.RegistrationView, DialogInterface.OnCancelListener {

    public static final String TAG = NofRegistrationWebViewActivity.class.getName();
    /**
     * Bound in initializeUiElements, so it is null until onCreate has run past that step.
     */
    public WebView webView;
    public View pinOverlayView;
    public OkhttpHelper okhttpHelper;
    public Gson gson;
    public NofRegistrationDataFragment dataFragment;
    /**
     * Replaced on every page start, so it always refers to the most recently shown dialog.
     */
    public LoadingDialog loadingDialog;
    /**
     * A new Timer is created for each page start, and page finish, timeout and onDestroy cancel
     * it.
     */
    public Timer timeoutTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance is finished at once instead of being rebuilt, so the flow only ever
        // runs from a fresh start with a fresh fragment and page request.
        if (savedInstanceState != null) {
            Logger.log(TAG, " finish it");
            this.finish();
            return;
        }

        //Screenshot disable
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_nofregistration_webview);
        HttpClientFactory clientFactory = new HttpClientFactory();

        Logger.log(TAG, "onCreate Event");
        // The helper and Gson must exist before initializeDataFragment runs, because a new data
        // fragment receives both.
        OkHttpClient client = clientFactory.create();
        okhttpHelper = new OkhttpHelper(client);
        gson = new Gson();

        // The order matters: the UI step binds webView, the fragment step sets dataFragment,
        // initializeWebView builds the bridge from that fragment, and only then is the page
        // requested.
        initializeUiElements();
        initializeDataFragment();
        Logger.log(TAG, "initializeWebView");
        initializeWebView();
        loadRegistrationPage();
    }

    /**
     * Configures the web view, its clients and the JavaScript bridge.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        // Together with JavaScript being enabled, this lets page scripts open windows without a
        // user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        // Form input typed into the registration page is not stored by the WebView.
        webSettings.setSaveFormData(false);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                Logger.log(TAG, "onLoadResource: " + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.log(TAG, "Page Finished: " + url);

                // Stopping the timer here keeps the timeout task from reporting an error for a
                // page that has already completed.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }

                // Short pause before the loading dialog is dismissed. The dismissal is posted 500 ms
                // later, so the main thread is not blocked meanwhile.
                Dialog dialog = loadingDialog;
                view.postDelayed(() -> {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }, 500);

                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.log(TAG, "Page started: " + url);

                // A destroyed activity cannot show a dialog, so it reports error "9979" and skips
                // the dialog and the timer.
                if (isDestroyed()) {
                    onRegistrationError("9979");
                    return;
                }

                // The previous dialog is closed before a new one is shown so only one is open and
                // tracked. The activity is passed as the cancel listener, so cancelling it reaches
                // onCancel.
                if (!isFinishing()) {
                    dismissLoadingDialog();
                    loadingDialog = LoadingDialog.show(NofRegistrationWebViewActivity.this, "Loading...", true, NofRegistrationWebViewActivity.this);
                }


                super.onPageStarted(view, url, favicon);


                //SetTimeOut for page finished loading
                final int PAGE_TIME_OUT = 30;//Seconds
                // A page that starts before the previous one finished replaces its timer.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                timeoutTimer = new Timer();

                final TimerTask timeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).post(
                                () -> {

                                    // A progress below 100 after the wait means the page never
                                    // finished. The timer is stopped, the dialog closed and error
                                    // "9979" reported. At 100 the task simply repeats every second
                                    // until finish or a new page cancels the timer.
                                    if (view.getProgress() < 100) {
                                        Logger.log(TAG, "Page Time out");
                                        timeoutTimer.cancel();
                                        timeoutTimer.purge();

                                        if (loadingDialog != null && loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }

                                        onRegistrationError("9979");

                                    }
                                }

                        );
                    }
                };

                // The first check runs 30 × 1000 = 30000 ms after the page starts, then repeats
                // every 1000 ms.
                timeoutTimer.schedule(timeoutTask, PAGE_TIME_OUT * 1000, 1000);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.log(TAG, "Error on URL: " + failingUrl + ", Description: " + description + ", Code: " + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only logs; an HTTP error status does not end the flow by itself.
                Logger.log(TAG, "Http Error occurred in url: " + request.getUrl() + ", Description: " + errorResponse.getReasonPhrase() + ", Code: " + errorResponse.getStatusCode());
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
                Logger.log(TAG, "SSL Error: " + error.toString());

                // No certificate error is ever accepted; cancelling the handler stops that load.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.log(TAG, "ShouldOverrideUrlLoading: " + url);
                // Any navigation whose URL lacks "resend" is handed to another app as a browsable
                // VIEW intent, and returning true keeps the WebView from loading it. Only URLs
                // containing "resend" load in place.
                if (!url.contains("resend")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing component and selector makes the intent resolve only by action,
                    // data and category.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // The navigation is still consumed when no app can open it, so the page
                        // stays where it was.
                        Logger.log(TAG, "No app handles: " + url);
                    }
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        };

        JsBridge jsBridge = new JsBridge(this.dataFragment);
        // Page scripts reach the bridge as the global "webview". Its annotated methods are invoked
        // on a WebView background thread, not the main thread.
        this.webView.addJavascriptInterface(jsBridge, "webview");
        this.webView.setWebViewClient(webViewClient);
        this.webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.log(TAG, "Webview Console: " + consoleMessage.message());
                // Returning false also keeps the WebView's default console handling.
                return false;
            }
        });

        this.webView.getSettings().setAllowFileAccessFromFileURLs(false);

        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        this.webView.getSettings().setAllowFileAccess(false);

        this.webView.getSettings().setAllowContentAccess(false);

        // Passing true also clears the disk cache, and clearing history starts the back list empty
        // for this session.
        webView.clearCache(true);
        webView.clearHistory();
    }

    /**
     * The bridge holds the data fragment only weakly, so it does not keep the fragment alive.
     * Calls are dropped, or only logged, when the fragment is gone.
     */
    public class JsBridge {

        public WeakReference<NofRegistrationDataFragment> fragmentRef;

        public JsBridge(NofRegistrationDataFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * False when the constructor received null or the fragment has been collected.
         */
        public final boolean isFragmentAvailable() {
            return fragmentRef != null && fragmentRef.get() != null;
        }

        @JavascriptInterface
        public void processSecureResponse(String secureResponse) {
            Logger.log(TAG, "Webview JS called: processSecureResponse(secureResponse)");
            if (isFragmentAvailable()) {
                // Both secure-response and PIN calls from the page go to the fragment's
                // registration-response JWE handler.
                dataFragment.onReceiveRegistrationResponseJwe(secureResponse);
            }
        }

        @JavascriptInterface
        public void processPin(String secureResponse) {
            Logger.log(TAG, "Webview JS called: processPin(jwe)");
            if (isFragmentAvailable()) {
                fragmentRef.get().onReceiveRegistrationResponseJwe(secureResponse);
            } else {
                Logger.log(TAG, "Fragment not reachable");
            }
        }

        @JavascriptInterface
        public void processError(String errorCode) {
            Logger.log(TAG, "Webview JS called: processError(errorCode)");
            if (isFragmentAvailable()) {
                dataFragment.onReceiveProcessError(errorCode);
            }
        }

        @JavascriptInterface
        public void processRegistrationResponse(String NofSecureResponsePayload) {
            Logger.log(TAG, "Webview JS called: processRegistrationResponse(jwe)");
            if (isFragmentAvailable()) {
                // Unlike processPin, this goes to the fragment's PIN-response handler.
                dataFragment.onReceiveRegistrationPinResponseJwe(NofSecureResponsePayload);
            } else {
                Logger.log(TAG, "Fragment not reachable");
            }
        }

    }

    private void initializeUiElements() {
        webView = findViewById(R.id.wv_registration);
        ProgressBar pbLoading = findViewById(R.id.pb_registration_loading);

        pinOverlayView = findViewById(R.id.container_pin_overlay);
        Toolbar toolbar = findViewById(R.id.toolbarCst);
        ActionBar actionBar = getSupportActionBar();

        // With a support action bar, up navigation is handled in onOptionsItemSelected and the
        // layout toolbar is hidden. Without one, the toolbar shows only when NofService supplies a
        // navigation icon or background.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            toolbar.setVisibility(View.GONE);
        } else {
            if (NofService.getNavigationIcon() != 0 || NofService.getNavigationBgColor() != null) {
                // The icon is applied only when it is a positive resource id, and the background
                // only when it is non-null.
                if (NofService.getNavigationIcon() > 0) {
                    toolbar.setNavigationIcon(NofService.getNavigationIcon());
                }
                if (NofService.getNavigationBgColor() != null) {
                    toolbar.setBackground(NofService.getNavigationBgColor());
                }
                toolbar.setNavigationOnClickListener(v -> onNavigationIconClicked(v));
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    private void onNavigationIconClicked(View v) {
        onBackPressed();
    }

    /**
     * Finds or creates the registration data fragment.
     */
    private void initializeDataFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // An existing fragment under "DATA_FRAGMENT" is reused. Otherwise a new one is added
        // without a container, so it has no UI.
        Fragment fragment = fm.findFragmentByTag("DATA_FRAGMENT");
        if (!(fragment instanceof NofRegistrationDataFragment)) {
            fragment = NofRegistrationDataFragment.newInstance(this, okhttpHelper, gson);
            fm.beginTransaction().add(fragment, "DATA_FRAGMENT").commit();
        }

        // The reference is kept directly because commit is asynchronous. setView binds this
        // activity as the callback target whether the fragment was found or created.
        dataFragment = (NofRegistrationDataFragment) fragment;
        dataFragment.setView(this);
    }

    /**
     * Returns null when fine-location permission is not granted or there is no
     * location service. The loop keeps the last enabled provider's value, which may be null.
     */
    private Location getLastKnownLocation() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = null;
        if (permission != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        for (String provider : locationManager.getProviders(true)) {
            location = locationManager.getLastKnownLocation(provider);
        }
        return location;
    }

    /**
     * Loads Registration page.
     */
    private void loadRegistrationPage() {
        Logger.log(TAG, "loadRegistrationPage ==" + isDestroyed() + " - " + isFinishing() + " ");
        if (isDestroyed()) {
            Logger.log(TAG, "come to here");
            onRegistrationError("9979");
            return;
        }
        // The dialog appears first, and the fragment request is deferred 500 ms on the current
        // looper, which is the main one because onCreate runs there.
        loadingDialog = LoadingDialog.show(this, "Loading...", true, this);

        new Handler(Looper.myLooper()).postDelayed(
                () -> requestRegistrationPage(), 500);

    }

    private void requestRegistrationPage() {
        this.dataFragment.loadRegistrationPage();
    }


    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Reports the result and finishes the activity.
     */
    private void returnResult(boolean isSuccess, String message) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // finish only schedules the activity's end, so the result callback after it still runs.
        this.finish();
        if (NofService.getRegistrationInstace() != null)
            NofService.getRegistrationInstace().onResult(isSuccess, message);
    }

    @Override
    public void onRegistrationRequestSuccess(String registrationUrl) {
        // Posting to the main looper runs the WebView load on the UI thread whichever thread calls
        // back. The argument is HTML content and is passed on as such.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> showRegistrationHtml(registrationUrl));
    }

    private void showRegistrationHtml(String html) {

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        Logger.log(TAG, "NofService.getNofWebRegistrationUrl():" + NofService.getNofWebRegistrationUrl());
        // The NofService URL is used as base, so relative links and the page origin resolve
        // against it, and no history URL is given.
        webView.loadDataWithBaseURL(NofService.getNofWebRegistrationUrl(), html, "text/html", StandardCharsets.UTF_8.name(), null);

    }

    @Override
    public void onRegistrationRequestFailure(String errorCode) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Only the dismissal is posted; the result is reported and finish called right away on the
        // calling thread.
        mainHandler.post(this::dismissLoadingDialog); // Dismiss dialog
        Registration registrationClient = NofService.getRegistrationInstace();
        if (registrationClient != null) {
            registrationClient.onResult(false, errorCode);
        }
        finish();
    }

    @Override
    public void onRegistrationResponseNotFound() {
        Logger.log(TAG, "Registration response not found");
        Registration registrationClient = NofService.getRegistrationInstace();
        if (registrationClient != null) {
            // Reports error "9996". With no registration instance the activity stays open and the
            // miss is only logged.
            registrationClient.onResult(false, "9996");
            finish();
        } else {
            Logger.log(TAG, "Could not retrieve Registration Instance");
        }
    }

    @Override
    public void onProcessError(String errorCode) {
        Registration registrationClient = NofService.getRegistrationInstace();
        if (registrationClient != null) {
            registrationClient.onResult(false, errorCode);
            finish();
        } else {
            Logger.log(TAG, "Could not retrieve Registration Instance");
        }
    }

    @Override
    public void onRegistrationError(String errorCode) {

        Logger.log(TAG, "Registration error: " + errorCode);
        Registration registrationClient = NofService.getRegistrationInstace();
        if (registrationClient != null) {
            registrationClient.onResult(false, errorCode);
            finish();
        } else {
            Logger.log(TAG, "Could not retrieve Registration Instance");
        }
    }

    @Override
    public void onRegistrationCompleted(String registrationId) {
        Registration registrationClient = NofService.getRegistrationInstace();
        if (registrationClient != null) {
            // A non-null id is delivered as success 700 ms later on the main thread. A null id
            // reports failure with a null message at once.
            if (registrationId != null) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> deliverResult(registrationClient, registrationId)
                        , 700);
            }
            else {
                registrationClient.onResult(false, null);
                finish();
            }
        } else {
            Logger.log(TAG, "Could not retrieve Registration Instance");
        }
    }

    @Override
    public void onRegistrationPinRequestSuccess(String registrationUrl) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        Logger.log(TAG, "NofService.getNofWebRegistrationUrl():" + NofService.getNofWebRegistrationUrl());
        // Unlike onRegistrationRequestSuccess, this loads without posting, so callers must already
        // be on the main thread, as WebView requires.
        webView.loadDataWithBaseURL(NofService.getNofWebRegistrationUrl(), registrationUrl, "text/html", StandardCharsets.UTF_8.name(), null);
    }

    @Override
    public void onRegistrationPinRequestFailure(String errorCode) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        Registration registrationClient = NofService.getRegistrationInstace();
        if (registrationClient != null) {
            registrationClient.onResult(false, errorCode);
        }
        finish();
    }

    private void deliverResult(Registration registrationClient, String registrationId) {
        registrationClient.onResult(true, registrationId);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // The history is only logged. Back never navigates inside the WebView but always ends the
        // flow with code "9992".
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();

        Logger.log(TAG, "webview url history size(): " + webBackForwardList.getSize());

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        for (int i = 0; i < webBackForwardList.getSize(); i++) {
            Logger.log(TAG, "webview url history(" + i + "): " + webBackForwardList.getItemAtIndex(i).getOriginalUrl());
        }

        VGuardService.onActivityPaused();
        returnResult(false, "9992");
    }


    @Override
    public void doPinFlow(String jwe, String serverPublicKeyId, String serverRandom) {
        // The overlay is built on the UI thread, and its arguments are passed in a different
        // order: server random first.
        runOnUiThread(() -> showPinOverlay(serverRandom,jwe,serverPublicKeyId));
    }

    private void showPinOverlay(String serverRand, String jwe, String serverPublicKeyId) {
        Logger.log(TAG, "doPinFlow - serverRandom : " + serverRand);
        // The container is made visible before the fragment is placed in it.
        pinOverlayView.setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existing = getSupportFragmentManager().findFragmentByTag("PIN_OVERLAY_FRAGMENT");

        // An overlay already present is kept, so a repeated request neither stacks nor replaces
        // it, and the new jwe and keys are then ignored.
        if (!(existing instanceof PinOverlayFragment)) {
            PinOverlayFragment fragment = PinOverlayFragment.getInstance(jwe, serverPublicKeyId, serverRand, "Please enter your card PIN", "9999", "8888");
            fragment.setCallback(this);
            fragmentManager.beginTransaction().replace(R.id.container_pin_overlay, fragment, "PIN_OVERLAY_FRAGMENT").commit();
        }
    }

    @Override
    public void pinBlockSuccess(String cardofBinJwe, int pinLength, String registrationId) {
        // PIN success continues to the OTP page with the card JWE, PIN length and registration id.
        dataFragment.loadOtpPage(cardofBinJwe, pinLength, registrationId);
    }

    @Override
    public void pinBlockFailure(String panBin) {
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.log(TAG, "onCancel...");
        onBackPressed();
    }

   @Override
    public void onDestroy() {
        Logger.log(TAG, "onDestroy aaa");
        super.onDestroy();
       // Closing the dialog avoids leaking its window, and cancelling the timer stops its
       // background thread from outliving the activity.
       if (loadingDialog != null && loadingDialog.isShowing()) {
           loadingDialog.dismiss();
       }
       if (timeoutTimer != null) {
           timeoutTimer.cancel();
       }
    }

}

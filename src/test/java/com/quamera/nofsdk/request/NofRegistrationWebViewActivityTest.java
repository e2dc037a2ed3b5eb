/*
 * Robolectric tests of NofRegistrationWebViewActivity against a StubServer, with NetspayService
 * started on the server's URL before each test. Every test but serverErrorOrRecreationFinishes
 * runs DiffieHellmanTask first. open starts the screen through NofService.startRegistration and
 * waits for a page or a result. cardAnswered and enterPin act for the page's script and for the
 * user. That lets tests follow the card, PIN and one-time code steps through the JsBridge and read
 * the outcome from success and message.
 */
package com.quamera.nofsdk.request;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.quamera.nofsdk.R;
import com.quamera.nofsdk.internal.LoadingDialog;
import com.quamera.nofsdk.stub.StubServer;
import com.zalnovex.netspay.SdkTestSupport;
import com.zalnovex.netspay.api.NetspayService;
import com.zalnovex.netspay.task.DiffieHellmanTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Base64;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class NofRegistrationWebViewActivityTest {

    Application app;
    StubServer server;
    SdkTestSupport.Result dh = new SdkTestSupport.Result();
    /**
     * success and message hold the last result given to the registration callback. success stays
     * null until the callback runs, which the waits below poll for.
     */
    Boolean success;
    String message;
    ActivityController<NofRegistrationWebViewActivity> controller;
    NofRegistrationWebViewActivity activity;
    NofRegistrationWebViewActivity.JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        server = new StubServer(0, "APP1");
        NetspayService.initialize(app, server.url(), "APP1");
        // The host URL and the registration URL both point at the StubServer, so the key exchange
        // and the page load in open reach it.
        NofService.setNofWebRegistrationUrl(server.url() + "/registration");
        // Clears any colour a test set before; with none, the toolbar stays hidden, as
        // opensAndShowsTheRegistrationPage checks.
        NofService.setNavigationBgColor(null);
    }

    @After
    public void tearDown() {
        server.stop();
        SdkTestSupport.reset();
    }

    void keyExchange() throws Exception {
        new DiffieHellmanTask(dh).execute();
        // The key exchange must end with "00" before open. serverErrorOrRecreationFinishes skips
        // it and gets "403" instead.
        SdkTestSupport.await(() -> dh.done);
        assertEquals("00", dh.success);
    }

    /** Opens the screen as a calling app does, and waits for the data fragment's request. */
    void open() throws Exception {
        NofService.startRegistration(app, (isSuccess, result) -> {
            success = isSuccess;
            message = result;
        });
        // startRegistration only starts an activity. Robolectric records that Intent rather than
        // launching it, so the test builds the activity from the Intent itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(NofRegistrationWebViewActivity.class, intent).setup();
        activity = controller.get();
        // The LoadingDialog is showing right after setup, before any page has loaded.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The bridge is the object the screen registered with the WebView under the name
        // "webview"; tests call it as the page's script would.
        bridge = (NofRegistrationWebViewActivity.JsBridge) webView().getJavascriptInterface("webview");
        // Running 500 ms of main-looper time lets posted and delayed work run. The wait then polls
        // until either a result has arrived or a page has been loaded with a base URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SdkTestSupport.await(() -> success != null || webView().getLastLoadDataWithBaseURL() != null);
    }

    ShadowWebView webView() {
        return shadowOf(activity.webView);
    }

    String page() {
        return webView().getLastLoadDataWithBaseURL().data;
    }

    /**
     * Posts JSON to the StubServer on its own OkHttpClient, as the page's script would, and
     * returns the answer body as a string.
     */
    String post(String path, String json) throws Exception {
        Request request = new Request.Builder().url(server.url() + path)
                .post(RequestBody.create(json, MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** The page's script: the card goes to the server, its answer to the bridge. */
    PinOverlayFragment cardAnswered() throws Exception {
        keyExchange();
        open();
        // The server's answer to the card goes to processSecureResponse unchanged, as the page
        // would pass it on.
        bridge.processSecureResponse(post("/registration/card", "{\"pan\":\"4111111111111111\",\"expiry\":\"1230\"}"));
        // Idles the main looper so work the bridge posted there has run before the overlay is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (PinOverlayFragment) activity.getSupportFragmentManager().findFragmentByTag("PIN_OVERLAY_FRAGMENT");
    }

    void enterPin(PinOverlayFragment overlay, String pin) throws Exception {
        // Keeps the current page so the wait below ends when the screen loads a different page or
        // a result arrives, whichever comes first.
        String before = page();
        ((EditText) overlay.getView().findViewById(R.id.et_pin)).setText(pin);
        overlay.getView().findViewById(R.id.btn_pin_submit).performClick();
        SdkTestSupport.await(() -> success != null || !page().equals(before));
    }

    @Test
    public void opensAndShowsTheRegistrationPage() throws Exception {
        keyExchange();
        open();
        // The page is loaded as data with the registration URL as its base URL, so its relative
        // links resolve against the server.
        assertEquals(server.url() + "/registration", webView().getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page().contains("Register your card"));
        // Loading the page dismisses the LoadingDialog that open saw showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // setUp cleared the navigation colour, so the toolbar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.toolbarCst).getVisibility());
        // Showing the page is not a result, so the callback has not run.
        assertNull(success);
    }

    @Test
    public void toolbarShowsWithAColour() throws Exception {
        // Set before open so the new screen sees the colour.
        NofService.setNavigationBgColor(Color.BLUE);
        keyExchange();
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbarCst).getVisibility());
    }

    @Test
    public void serverErrorOrRecreationFinishes() throws Exception {
        // Without keyExchange the screen's first request fails. The test expects the callback to
        // report failure with "403" and the screen to finish.
        open();
        assertEquals(Boolean.FALSE, success);
        assertEquals("403", message);
        assertTrue(activity.isFinishing());

        // An activity created from a saved-state Bundle finishes at once and never makes its
        // WebView.
        NofRegistrationWebViewActivity recreated = Robolectric.buildActivity(NofRegistrationWebViewActivity.class).create(new Bundle()).get();
        assertTrue(recreated.isFinishing());
        assertNull(recreated.webView);
    }

    @Test
    public void cardAnswerOpensThePinOverlay() throws Exception {
        PinOverlayFragment overlay = cardAnswered();
        assertEquals("Please enter your card PIN", ((TextView) overlay.getView().findViewById(R.id.tv_pin_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.pinOverlayView.getVisibility());

        // Builds a JWE whose header names RSA-OAEP-256 and A128GCM but whose four other parts are
        // just "AA". processPin cannot use it, and the callback reports failure "9996".
        String header = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"RSA-OAEP-256\",\"enc\":\"A128GCM\"}".getBytes());
        bridge.processPin(header + ".AA.AA.AA.AA");
        assertEquals(Boolean.FALSE, success);
        assertEquals("9996", message);
    }

    @Test
    public void rightPinThenOneTimeCodeCompletesRegistration() throws Exception {
        PinOverlayFragment overlay = cardAnswered();
        // With the right PIN, the page moves on to the code step and the overlay is hidden.
        enterPin(overlay, "1234");
        assertTrue(page().contains("Enter the code"));
        assertEquals(View.GONE, activity.pinOverlayView.getVisibility());

        // The StubServer holds the registration the card step made. Its id and the server's code
        // for it complete the registration as the page's script would.
        String registrationId = server.registrations.keySet().iterator().next();
        String result = post("/registration/otp", "{\"registrationId\":\"" + registrationId + "\",\"otp\":\"" + server.otp(registrationId) + "\"}");
        bridge.processRegistrationResponse(result);
        // Idles 700 ms of main-looper time so delayed work the screen posts after the response
        // runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(Boolean.TRUE, success);
        // On success the callback's message is the registration id.
        assertEquals(registrationId, message);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPinOrFailedTask() throws Exception {
        PinOverlayFragment overlay = cardAnswered();
        // A two-digit PIN does not close the overlay; it stays in the fragment manager.
        overlay.onPinEntered("12");
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PIN_OVERLAY_FRAGMENT"));
        enterPin(overlay, "4321");
        // A wrong PIN sends "55" to the page's processError rather than to the callback, so
        // success is still null.
        assertTrue(page().contains("processError('55')"));
        assertNull(success);

        // The stored instance id is changed, and a new overlay is made from the first one's JWE,
        // key id and random. The PIN task then fails, and the screen reports failure and finishes.
        NetspayService.getInstance().store("KEY_INSTANCE_ID", "0011223344556677");
        overlay = PinOverlayFragment.getInstance(overlay.jwe, overlay.serverPublicKeyId, overlay.serverRandom, "PIN", "9999", "8888");
        activity.getSupportFragmentManager().beginTransaction().add(R.id.container_pin_overlay, overlay).commitNow();
        // commitNow attaches the overlay at once; setCallback links it to the activity so its PIN
        // reaches the screen.
        overlay.setCallback(activity);
        enterPin(overlay, "1234");
        assertEquals(Boolean.FALSE, success);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void processErrorBackCancelAndLinks() throws Exception {
        keyExchange();
        open();
        WebViewClient client = webView().getWebViewClient();
        // A URL under the registration address stays in the WebView (false) and starts nothing.
        // Any other address is handed to an ACTION_VIEW Intent with CATEGORY_BROWSABLE (true).
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, server.url() + "/registration/resend"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://issuer.test/terms"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With checkActivities on, Robolectric fails a start that no activity can handle. The link
        // is still reported as handled, and no exception reaches the WebView.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://issuer.test/terms"));

        // processError passes the page's code straight to the callback as its message.
        bridge.processError("55");
        assertEquals("55", message);

        // Back reports "9992", and so does cancelling a LoadingDialog shown with the activity as
        // its cancel listener.
        activity.onBackPressed();
        assertEquals("9992", message);

        // message is cleared first, so the check below proves the cancel set it again.
        message = null;
        LoadingDialog.show(activity, "Loading...", true, activity).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9992", message);
    }

    /**
     * A cancelled Timer throws IllegalStateException on schedule, which shows that the screen
     * cancelled it.
     */
    static void assertCancelled(Timer timer) {
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
    }

    @Test
    public void pageStartsAndDestroyReleaseTheDialogAndTimer() throws Exception {
        keyExchange();
        open();
        WebViewClient client = webView().getWebViewClient();
        // Each page start shows a new dialog and a new timer. The next start must dismiss the old
        // dialog and cancel the old timer so they do not outlive their page.
        client.onPageStarted(activity.webView, server.url() + "/registration", null);
        Dialog first = ShadowDialog.getLatestDialog();
        Timer firstTimer = activity.timeoutTimer;
        client.onPageStarted(activity.webView, server.url() + "/registration/resend", null);
        assertFalse(first.isShowing());
        assertCancelled(firstTimer);

        // Destroying the screen also dismisses the latest dialog and cancels the latest timer.
        controller.destroy();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertCancelled(activity.timeoutTimer);
    }
}

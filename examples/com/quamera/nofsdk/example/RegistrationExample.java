/*
 * Runs one card registration end to end under Robolectric. It starts the stub server, initializes
 * NetspayService and waits for the device key exchange, then opens the registration screen through
 * NofService. It then plays the page's part: it posts to the server and passes each answer to the
 * screen's "webview" bridge. Between steps it waits for each visible effect: the page loaded, the
 * PIN overlay added, the page replaced, then the result handed to the Registration callback.
 * Callbacks pass results to the test thread through one-element arrays.
 */
package com.quamera.nofsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.quamera.nofsdk.R;
import com.quamera.nofsdk.request.NofRegistrationWebViewActivity;
import com.quamera.nofsdk.request.NofService;
import com.quamera.nofsdk.request.PinOverlayFragment;
import com.quamera.nofsdk.stub.StubServer;
import com.zalnovex.nets.hcesdk.callback.StatusCallback;
import com.zalnovex.netspay.api.NetspayService;
import com.zalnovex.netspay.task.DiffieHellmanTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The calling app's part of a card registration, under Robolectric against the stub server. No
 * page script runs here, so this class posts what the page's script would post and calls the
 * page's bridge ("webview") with the answers, as the page would.
 * Run: mvn test -Dtest=RegistrationExample
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationExample {

    /**
     * Polls at most 1500 rounds. Each round runs main-looper tasks due within 10 ms, then sleeps
     * 10 ms so background threads can progress, about 15 s in all. After the last round it returns
     * without failing.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * A blocking call on a new client; it returns the body text whatever the HTTP status is.
     */
    static String post(String url, String json) throws Exception {
        Request request = new Request.Builder().url(url).post(RequestBody.create(json, MediaType.get("application/json"))).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    @Test
    public void registerACard() throws Exception {
        StubServer server = new StubServer(0, "DEMO-APP");
        Application app = RuntimeEnvironment.getApplication();

        NetspayService.initialize(app, server.url(), "DEMO-APP");
        // A one-element array, because the anonymous callback can only write through an
        // effectively final variable that the test thread then polls.
        String[] keyExchange = new String[1];
        new DiffieHellmanTask(new StatusCallback<String, String>() {
            public void success(String code) { keyExchange[0] = "success " + code; }
            public void failure(String code) { keyExchange[0] = "failure " + code; }
        }).execute();
        waitFor(() -> keyExchange[0] != null);
        System.out.println("Device key exchange and login: " + keyExchange[0]);

        String[] result = new String[1];
        NofService.setNofWebRegistrationUrl(server.url() + "/registration");
        NofService.startRegistration(app, (isSuccess, message) -> result[0] = (isSuccess ? "registered, id " : "failed, code ") + message);
        // Takes the intent that startRegistration sent and runs the activity through create, start
        // and resume.
        NofRegistrationWebViewActivity screen = Robolectric.buildActivity(NofRegistrationWebViewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> shadowOf(screen.webView).getLastLoadDataWithBaseURL() != null);
        System.out.println("Screen shows: " + shadowOf(screen.webView).getLastLoadDataWithBaseURL().data);

        NofRegistrationWebViewActivity.JsBridge page = (NofRegistrationWebViewActivity.JsBridge) shadowOf(screen.webView).getJavascriptInterface("webview");
        // Does what the page's script would do on submit: posts the card to the server and hands
        // the server's answer to the bridge.
        page.processSecureResponse(post(server.url() + "/registration/card", "{\"pan\":\"4111111111111111\",\"expiry\":\"1230\"}"));
        // Runs the main-thread work the bridge posted, so the overlay's fragment transaction has
        // finished before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        PinOverlayFragment pin = (PinOverlayFragment) screen.getSupportFragmentManager().findFragmentByTag("PIN_OVERLAY_FRAGMENT");
        System.out.println("Screen shows the PIN overlay: " + (pin != null));

        // Kept so that the wait below can tell when the answer to the PIN has replaced this page.
        String registrationPage = shadowOf(screen.webView).getLastLoadDataWithBaseURL().data;
        ((EditText) pin.getView().findViewById(R.id.et_pin)).setText("1234");
        pin.getView().findViewById(R.id.btn_pin_submit).performClick();
        waitFor(() -> !registrationPage.equals(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data));
        System.out.println("Screen shows: " + shadowOf(screen.webView).getLastLoadDataWithBaseURL().data);

        String registrationId = server.registrations.keySet().iterator().next();
        page.processRegistrationResponse(post(server.url() + "/registration/otp",
                "{\"registrationId\":\"" + registrationId + "\",\"otp\":\"" + server.otp(registrationId) + "\"}"));
        waitFor(() -> result[0] != null);
        System.out.println("The calling app receives: " + result[0]);
        server.stop();
    }
}

/*
 * A headless fragment that holds the HTTP helper, the Gson instance and the RegistrationView that
 * every result goes to. Call newInstance and then setView before any load or receive method,
 * because each of them reports only through registrationView. loadRegistrationPage posts on its
 * own thread, and loadOtpPage runs NofRegistrationPinTask. The onReceive methods only parse JWE
 * headers, without decrypting anything, and choose which view callback to call.
 */
package com.quamera.nofsdk.request;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.quamera.nofsdk.o.Logger;
import com.zalnovex.nets.hcesdk.callback.StatusCallback;
import com.zalnovex.netspay.api.NetspayService;
import com.zalnovex.netspay.host.OkhttpHelper;
import com.zalnovex.netspay.task.NofRegistrationPinTask;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * The registration screen's headless fragment: it talks to the registration server and reads its
 * answers, and hands the results to the screen through RegistrationView.
 */
public class NofRegistrationDataFragment extends Fragment {

    public static final String TAG = NofRegistrationDataFragment.class.getName();

    /** The answer from the registration page could not be read. */
    public static final String INVALID_RESPONSE = "9997";

    /** The registration page could not be fetched. */
    public static final String PAGE_NOT_LOADED = "9979";

    public interface RegistrationView {

        void doPinFlow(String jwe, String serverPublicKeyId, String serverRandom);

        void onProcessError(String errorCode);

        void onRegistrationCompleted(String registrationId);

        void onRegistrationError(String errorCode);

        void onRegistrationPinRequestFailure(String errorCode);

        void onRegistrationPinRequestSuccess(String html);

        void onRegistrationRequestFailure(String errorCode);

        void onRegistrationRequestSuccess(String html);

        void onRegistrationResponseNotFound();
    }

    public OkhttpHelper okhttpHelper;
    public Gson gson;
    public RegistrationView registrationView;

    /**
     * The helper and Gson go into plain fields, not the fragment's arguments, so only this
     * instance has them.
     */
    public static NofRegistrationDataFragment newInstance(Context context, OkhttpHelper okhttpHelper, Gson gson) {
        NofRegistrationDataFragment fragment = new NofRegistrationDataFragment();
        fragment.okhttpHelper = okhttpHelper;
        fragment.gson = gson;
        return fragment;
    }

    /**
     * Must be set before any load or receive call; otherwise the first callback meets a null view.
     */
    public void setView(RegistrationView registrationView) {
        this.registrationView = registrationView;
    }

    /**
     * Posts this instance's ids to the registration URL off the main thread; the page goes to
     * onRegistrationRequestSuccess, an HTTP error code to onRegistrationRequestFailure.
     */
    public void loadRegistrationPage() {
        // A plain thread, so both callbacks below run on it, and the view has to switch to the
        // main thread for any UI work.
        new Thread(() -> {
            try {
                NetspayService netspayService = NetspayService.getInstance();
                Map<String, String> request = new HashMap<>();
                request.put("applicationId", netspayService.get("KEY_APP_ID"));
                request.put("instanceId", netspayService.get("KEY_INSTANCE_ID"));
                // try-with-resources closes the response once the body has been read inside the
                // block.
                try (Response response = okhttpHelper.sendPostRequestSynchronous(NofService.getNofWebRegistrationUrl(), null, null, gson.toJson(request))) {
                    if (response.isSuccessful()) {
                        registrationView.onRegistrationRequestSuccess(response.body().string());
                    } else {
                        // Passes the HTTP status as text, for example "404".
                        registrationView.onRegistrationRequestFailure(String.valueOf(response.code()));
                    }
                }
            } catch (Exception e) {
                Logger.debug(TAG, e);
                // Any exception on this thread, including a failed connection, is reported as
                // PAGE_NOT_LOADED.
                registrationView.onRegistrationRequestFailure(PAGE_NOT_LOADED);
            }
        }).start();
    }

    /**
     * Sends the PIN block through NofRegistrationPinTask; the one-time-code page comes back.
     */
    public void loadOtpPage(String cardofBinJwe, int pinLength, String registrationId) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("cardofBinJwe", cardofBinJwe);
        payload.put("pinLength", pinLength);
        payload.put("registrationId", registrationId);
        NofRegistrationPinTask task = new NofRegistrationPinTask(okhttpHelper, new StatusCallback<String, String>() {
            @Override
            public void success(String html) {
                registrationView.onRegistrationPinRequestSuccess(html);
            }

            @Override
            public void failure(String errorCode) {
                registrationView.onRegistrationPinRequestFailure(errorCode);
            }
        });
        // For a registration URL ending in "/registration", the PIN goes to
        // ".../registration/pin".
        task.setURL(NofService.getNofWebRegistrationUrl() + "/pin");
        task.execute(payload);
    }

    public void onReceiveProcessError(String errorCode) {
        registrationView.onProcessError(errorCode);
    }

    /**
     * The card's answer: a JWE whose header names the server's key (kid) and random (srnd).
     */
    public void onReceiveRegistrationResponseJwe(String jwe) {
        try {
            JWEHeader header = JWEObject.parse(jwe).getHeader();
            Object serverRandom = header.getCustomParam("srnd");
            // Needs both kid and srnd. If either is missing the result is
            // onRegistrationResponseNotFound, while a string that cannot be parsed gives
            // INVALID_RESPONSE.
            if (header.getKeyID() == null || serverRandom == null) {
                registrationView.onRegistrationResponseNotFound();
                return;
            }
            registrationView.doPinFlow(jwe, header.getKeyID(), serverRandom.toString());
        } catch (ParseException e) {
            Logger.debug(TAG, e);
            registrationView.onRegistrationError(INVALID_RESPONSE);
        }
    }

    /**
     * The result of the one-time code: a JWE whose header carries the registration id (rid).
     */
    public void onReceiveRegistrationPinResponseJwe(String jwe) {
        try {
            Object registrationId = JWEObject.parse(jwe).getHeader().getCustomParam("rid");
            // A missing rid and an unparsable string both end in INVALID_RESPONSE.
            if (registrationId == null) {
                registrationView.onRegistrationError(INVALID_RESPONSE);
                return;
            }
            registrationView.onRegistrationCompleted(registrationId.toString());
        } catch (ParseException e) {
            Logger.debug(TAG, e);
            registrationView.onRegistrationError(INVALID_RESPONSE);
        }
    }
}

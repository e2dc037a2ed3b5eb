/*
 * Sends a PIN registration payload as a secure message once a login response code of "00" is seen.
 * doInBackground needs the payload in params[0] and checks the login result up to three times.
 * sendSecureMessage then encrypts and MACs the payload with the session keys held by
 * NetspayService, wraps it in a MAPSecureRequest with the application, session and instance IDs,
 * and posts the JSON synchronously to URL. onPostExecute passes a non-null response body to
 * success and a null result to failure, then drops the callback. setURL has to be called before
 * execute, because URL starts empty.
 */
package com.zalnovex.netspay.task;

import android.os.AsyncTask;
import android.util.Log;

import com.zalnovex.nets.hcesdk.callback.StatusCallback;
import com.zalnovex.nets.hcesdk.exception.ServiceNotInitializedException;
import com.zalnovex.netspay.api.NetspayService;
import com.zalnovex.netspay.host.OkhttpHelper;
import com.zalnovex.netspay.host.message.MAPSecureRequest;
import com.google.gson.Gson;
import com.quamera.nofsdk.o.Base64Util;
import com.quamera.nofsdk.o.Codec;
import com.quamera.nofsdk.o.LoginHelper;
import com.quamera.nofsdk.o.Logger;
import com.quamera.nofsdk.o.SecureMessages;

import okhttp3.Response;

public class NofRegistrationPinTask extends AsyncTask<Object, Void, String> {

    public static final String LOGTAG = NofRegistrationPinTask.class.getName();

    public final int MAX_LOGIN_ATTEMPTS = 3;

    public String URL = "";

    public OkhttpHelper okhttpHelper;
    public StatusCallback<String, String> callback;
    public Gson gson;

    public NofRegistrationPinTask(OkhttpHelper okhttpHelper, StatusCallback<String, String> callback) {
        super();
        this.callback = callback;
        this.okhttpHelper = okhttpHelper;
        this.gson = new Gson();
    }

    private MAPSecureRequest constructSecureRequestMessage(String payload) {
        MAPSecureRequest secureRequest = new MAPSecureRequest();
        try {
            NetspayService netspayService = NetspayService.getInstance();
            secureRequest.setApplicationID(netspayService.get("KEY_APP_ID"));
            secureRequest.setSessionID(netspayService.get("APPLICATION_SESSION_ID"));
            secureRequest.setInstanceId(netspayService.get("KEY_INSTANCE_ID"));
            secureRequest.setPayload(payload);
        } catch (ServiceNotInitializedException e) {
           Logger.debug(LOGTAG, e);
           // Null marks a failure to reach NetspayService; sendSecureMessage checks for it and
           // sends nothing.
           secureRequest = null;		//error flag
        }
        return secureRequest;
    }

    @Override
    public String doInBackground(Object... params) {
        if(params == null || params.length == 0) {
            Logger.debug(LOGTAG, "The payload Request Message was not present!");
            return null;
        }

        LoginHelper loginHelper = new LoginHelper();
        loginHelper.tag = LOGTAG;

        int loginAttempts = 0;
        boolean isLogInSuccessful = false;

        //  1. Get NOF Login to get Session Secret Keys
        while(!isLogInSuccessful && (loginAttempts < MAX_LOGIN_ATTEMPTS)) {
            isLogInSuccessful = "00".equals(loginHelper.getResponseCode());
            loginAttempts++;
        }

        if(isLogInSuccessful) {
            // 2. Login successful! Send the secure message
            return sendSecureMessage(params[0]);
        }

        Logger.debug(LOGTAG, "Could not do registration, Login failed after [" + loginAttempts + "] attempts");
        return null;
    }

    @Override
    public void onPostExecute(String result) {
        // A cancelled task reports nothing and only releases the callback.
        if (isCancelled()) {
            callback = null;
            return;
        }

        if(result != null) {
            callback.success(result);
        } else {
            // Here result is null, so failure receives null.
            callback.failure(result);
        }

        callback = null;
    }

    public String sendSecureMessage(Object payloadRequest){
        Logger.debug(LOGTAG,"Nof Registration PIN Request");
        try {
            NetspayService netspayService = NetspayService.getInstance();
            String encKey = netspayService.get("SESSION_ENC_KEY");
            String macKey = netspayService.get("SESSION_MAC_KEY");
            String applicationSessionID = netspayService.get("APPLICATION_SESSION_ID");
            if( encKey != null && macKey != null && applicationSessionID != null) {
                // The session keys are held as Base64 and converted to hex for
                // SecureMessages.build.
                String encKeyHex = Codec.toHex(Base64Util.decode(encKey));
                String macKeyHex = Codec.toHex(Base64Util.decode(macKey));
                String payload = SecureMessages.build(encKeyHex, macKeyHex, applicationSessionID, "msg", this.gson.toJson(payloadRequest));
                MAPSecureRequest secureRequest = constructSecureRequestMessage(payload);
                if( secureRequest != null ) {
                    String jsonReq = this.gson.toJson(secureRequest);
                    // A blocking call, which is acceptable here because this runs off the main
                    // thread.
                    Response response = this.okhttpHelper.sendPostRequestSynchronous(URL, null, null, jsonReq);
                    if( response != null && response.body() != null) {
                        // The raw response body is returned as is and can be read only once.
                        return response.body().string();
                    } else {
                        Logger.debug(LOGTAG, new Exception("secureResponse is null"));
                    }
                } else {
                    Logger.debug(LOGTAG, new Exception("secureRequest is null"));
                }
            } else {
                Log.w(LOGTAG, "enckey, mackey or app session ID is null after login. Returning with failure");
            }
        } catch(Exception e) {
            // Any exception is logged and falls through to null, which onPostExecute reports as
            // failure.
            Log.e(LOGTAG, e.getMessage(), e);
        }
        return null;
    }

    public void setURL(String aURL) {
        this.URL = aURL;
    }
}

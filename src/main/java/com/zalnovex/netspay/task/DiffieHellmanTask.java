/*
 * Runs the device's key exchange with the host as an AsyncTask. In the background it builds a
 * DHRequest holding the device public key, device ID, OS, application ID and a salted APK digest,
 * and sends it through HostAdaptor. On the main thread the response's public key and check value
 * go to initializeWBK, and the instance ID and wrapped TK are saved. The task then clears any
 * pending respCode-96 flags and starts the application login with the same callback. Failures
 * reach statusCallback.failure as "SDK_ERROR" codes; a background failure returns null so
 * onPostExecute reports nothing more.
 */
package com.zalnovex.netspay.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zalnovex.nets.hcesdk.callback.StatusCallback;
import com.zalnovex.nets.hcesdk.exception.ServiceNotInitializedException;
import com.zalnovex.netspay.api.NetspayService;
import com.zalnovex.netspay.host.HostAdaptor;
import com.zalnovex.netspay.host.message.DHRequest;
import com.zalnovex.netspay.host.message.DHResponse;
import com.quamera.nofsdk.o.Codec;
import com.quamera.nofsdk.o.DeviceInfo;
import com.quamera.nofsdk.o.Logger;
import com.quamera.nofsdk.o.SecureServiceProvider;

import java.io.File;
import java.io.FileInputStream;

public class DiffieHellmanTask extends AsyncTask<Void, Void, DHResponse> {

	public static final String LOGTAG = DiffieHellmanTask.class.getName();

	public StatusCallback<String, String> statusCallback;

	public DiffieHellmanTask(StatusCallback<String, String> statusCallback) {
		super();
		Logger.debug(LOGTAG, "new DiffieHellmanTask");
		this.statusCallback = statusCallback;
	}

	/**
	 * Only failures are forwarded to the callback. Success is just logged, because the callback is
	 * then handed to applicationLogin, which drives the next step.
	 */
	private void processCallback(boolean successFlag, String result) {
		if (statusCallback != null) {
			if (successFlag) {
				Logger.debug(LOGTAG, "DH Success: " + result);
			} else {
				Logger.debug(LOGTAG, "DH Failed: " + result);
				statusCallback.failure(result);
			}
		}
	}

	/**
	 * Remove AppID that have received respCode 96
	 */
	private void removeRespCode96() {
		try {
			// Clears both flags that updateRespCode96 sets; any error is swallowed so cleanup
			// never turns a successful exchange into a failure.
			SharedPreferences.Editor editor = Codec.getPref(NetspayService.getInstance().getContext(), "NETSPAY_CONFIG");
			editor.remove("needUpdate");
			editor.remove("needUpdate_AppID");
			editor.commit();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Flag the AppID that has received respCode 96
	 */
	private void updateRespCode96(String respCode) {
		try {
			// Only response code "96" sets the flags, recording the application ID in use at that
			// moment.
			if (respCode != null && respCode.equals("96")) {
				NetspayService netspayService = NetspayService.getInstance();
				netspayService.store("needUpdate", "t");
				netspayService.store("needUpdate_AppID", netspayService.get("KEY_APP_ID"));
			}
		} catch (Exception e) {
			// do nothing
		}
	}

    @Override
    public DHResponse doInBackground(Void... params) {
        DHRequest request = new DHRequest();
        try {
            DeviceInfo config = DeviceInfo.instance;
            if (config == null) {
                throw new ServiceNotInitializedException();
            }

            NetspayService netspayService = NetspayService.getInstance();
            SecureServiceProvider secureServiceProvider = netspayService.getSecureServiceProvider();
            // getA creates the device key pair on first use, and initializeWBK later needs that
            // same pair.
            request.setPubKey(Codec.toHex(secureServiceProvider.getA()));
            request.setDeviceId(config.getDeviceId());
            request.setDeviceOs("ANDROID");
            request.setApplicationId(netspayService.get("KEY_APP_ID"));
            String apkHash = netspayService.get("KEY_APK_HASH");
            if (apkHash == null) {
                // Computed only when no hash is cached, so the random 16-byte salt is fixed after
                // the first successful run.
                byte[] digest = secureServiceProvider.messageDigestFileInputStream("SHA-256", new FileInputStream(new File(netspayService.getPackageCodePath())));
                byte[] salt = secureServiceProvider.getRandom(16);
                apkHash = secureServiceProvider.saltDigest("SHA-256", digest, salt);
                netspayService.store("KEY_APK_HASH", apkHash);
            }
            request.setAuthData(apkHash);
            return HostAdaptor.getService().requestDH(request);
        } catch (Exception e) {
            Logger.debug(LOGTAG, e);
            String errMsg = e.getMessage();
            String statusCode = "SDK_ERROR";
            // An error message containing "not verified" gives "SDK_ERROR 9981"; this callback
            // runs on the background thread.
            if( errMsg != null && errMsg.contains("not verified")) {
                statusCode += " 9981";
            }
            processCallback(false, statusCode);
        }
        return null;
    }

    @Override
    public void onPostExecute(DHResponse result) {
        if (result == null)
            return;
        // A missing or empty public key is treated as a host rejection, and its response code may
        // set the update flag.
        if (result.getPubKey() == null || result.getPubKey().isEmpty() ) {
            Logger.warn(LOGTAG, "DH no pub key - respCode: " + result.getRespCode());
            updateRespCode96(result.getRespCode());
            processCallback(false, "SDK_ERROR");
            return;
        }
        try {
            byte[] pubKey = Codec.fromHex(result.getPubKey());
            String kcv = result.getKcv();
            NetspayService netspayService = NetspayService.getInstance();
            SecureServiceProvider secureServiceProvider = netspayService.getSecureServiceProvider();
            // Throws if setup already ran or the check value does not match; both end in the catch
            // below with "SDK_ERROR".
            secureServiceProvider.initializeWBK(pubKey, kcv);

            // register instance-id
            NetspayService.getInstance().store("KEY_INSTANCE_ID", result.getInstanceId());

            NetspayService.getInstance().store("KEY_WRAPPED_TK", result.getTk());

            // remove any pending update flag once DH is success
			removeRespCode96();

            // report success
            processCallback(true, "00");

            // continue with application login
            TaskManager.getInstance().applicationLogin(statusCallback);

        } catch (Exception e) {
            Logger.debug(LOGTAG, e);
            processCallback(false, "SDK_ERROR");
        }
    }
}

package com.quamera.nofsdk.o;

import com.google.gson.JsonObject;
import com.zalnovex.netspay.api.NetspayService;
import com.zalnovex.netspay.host.HostAdaptor;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The application login: the host opens a session for this instance and sends its two session keys
 * under the transport key, which the WBK unwraps. The clear keys are kept (Base64) with the
 * session id.
 */
public class LoginHelper {

    public String tag = LoginHelper.class.getName();

    private static byte[] decrypt(Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * The host's response code, "00" once the session is kept, or "SDK_ERROR" where the login could
     * not be made.
     */
    public String getResponseCode() {
        try {
            NetspayService netspayService = NetspayService.getInstance();
            Map<String, String> request = new HashMap<>();
            request.put("applicationId", netspayService.get("KEY_APP_ID"));
            request.put("instanceId", netspayService.get("KEY_INSTANCE_ID"));
            JsonObject response = HostAdaptor.getService().post("/login", request, JsonObject.class);
            String respCode = response.get("respCode").getAsString();
            if (!"00".equals(respCode)) {
                Logger.warn(tag, "Login refused: " + respCode);
                return respCode;
            }

            Key wbk = netspayService.getSecureServiceProvider().retrieve("ALIAS_WBK");
            Key tk = new SecretKeySpec(decrypt(wbk, Codec.fromHex(netspayService.get("KEY_WRAPPED_TK"))), "AES");
            for (String[] name : new String[][]{{"encKey", "SESSION_ENC_KEY"}, {"macKey", "SESSION_MAC_KEY"}}) {
                byte[] sessionKey = decrypt(tk, Base64Util.decode(response.get(name[0]).getAsString()));
                netspayService.store(name[1], Base64.getEncoder().encodeToString(sessionKey));
            }
            netspayService.store("APPLICATION_SESSION_ID", response.get("sessionId").getAsString());
            return respCode;
        } catch (Exception e) {
            Logger.debug(tag, e);
            return "SDK_ERROR";
        }
    }
}

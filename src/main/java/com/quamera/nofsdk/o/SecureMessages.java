package com.quamera.nofsdk.o;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A message for the host under the session keys: the JSON encrypted under the enc key
 * (AES-128/CBC/PKCS5, random IV), and an HMAC-SHA256 under the mac key over session id, type, IV
 * and ciphertext.
 */
public class SecureMessages {

    public static String build(String encKeyHex, String macKeyHex, String sessionId, String type, String json) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Codec.fromHex(encKeyHex), "AES"), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Codec.fromHex(macKeyHex), "HmacSHA256"));
        mac.update(sessionId.getBytes(StandardCharsets.UTF_8));
        mac.update(type.getBytes(StandardCharsets.UTF_8));
        mac.update(iv);

        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        message.addProperty("iv", Codec.toHex(iv));
        message.addProperty("data", Base64.getEncoder().encodeToString(data));
        message.addProperty("mac", Codec.toHex(mac.doFinal(data)));
        return message.toString();
    }
}

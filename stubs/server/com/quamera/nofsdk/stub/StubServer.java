/*
 * Serves the SDK's host calls and the registration pages from one handler that routes on the
 * request path and writes the chosen status with a JSON or HTML body. The /dh call agrees a WBK by
 * ECDH, keeping the first 16 bytes of the shared secret, and returns a fresh transport key wrapped
 * under it with a new instance id. The /login call checks that instance against its application id
 * and wraps two new session keys under that transport key. Registration runs card, PIN, then code:
 * the card step answers with a JWE that carries a server random and a registration id. The PIN
 * step opens the session-MACed message and the JWE inside it, and checks the PIN block against
 * that random and the stored PIN. The code step clears the one-time code once it matches.
 */
package com.quamera.nofsdk.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN: a small HTTP server on loopback for the payment host (POST /dh, /login) and the card
 * registration web server (POST /registration, /registration/card, /registration/pin,
 * /registration/otp). Every answer is computed from what it is sent (shared/design.md section 4);
 * it keeps its own key pairs, instances, sessions, a few cards with their PINs and the
 * registrations in memory, and prints each one-time code, in place of the text message.
 * Run alone (the port and the comma-separated application ids it serves are settings):
 * mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.quamera.nofsdk.stub.StubServer
 * -Dstub.port=8099 -Dstub.apps=DEMO-APP
 */
public class StubServer {

    /** The cards that the registration server knows: PAN, expiry (MMYY) and PIN. */
    static final List<String[]> CARDS = List.of(
            new String[]{"4111111111111111", "1230", "1234"},
            new String[]{"5500005555555559", "0629", "654321"});

    public record Instance(String applicationId, byte[] tk) { }

    public record Session(String instanceId, byte[] encKey, byte[] macKey) { }

    public static final class Registration {
        final String[] card;
        final String serverRandom;
        volatile String otp;

        Registration(String[] card, String serverRandom) {
            this.card = card;
            this.serverRandom = serverRandom;
        }
    }

    final HttpServer http;
    final List<String> applicationIds;
    final Gson gson = new Gson();
    final SecureRandom random = new SecureRandom();
    final HexFormat hex = HexFormat.of().withUpperCase();
    final RSAKey rsaKey;
    public final Map<String, Instance> instances = new ConcurrentHashMap<>();
    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    public StubServer(int port, String... applicationIds) throws Exception {
        this.applicationIds = List.of(applicationIds);
        rsaKey = new RSAKeyGenerator(2048).keyID("stub-" + randomHex(4)).generate();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(Integer.getInteger("stub.port", 0), System.getProperty("stub.apps", "").split(","));
        System.out.println("Stub server on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The one-time code that the stub sent for a registration, as the card holder reads it. */
    public String otp(String registrationId) {
        return registrations.get(registrationId).otp;
    }

    String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return hex.formatHex(value);
    }

    static byte[] aes(int mode, String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(key, "AES"));
        } else {
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            JsonObject request = gson.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
            Object[] answer = switch (exchange.getRequestURI().getPath()) {
                case "/dh" -> new Object[]{200, keyAgreement(request)};
                case "/login" -> new Object[]{200, login(request)};
                case "/registration" -> registrationPage(request);
                case "/registration/card" -> card(request);
                case "/registration/pin" -> pin(request);
                case "/registration/otp" -> otp(request);
                default -> new Object[]{404, error("30")};
            };
            byte[] body = (answer[1] instanceof String text ? text : gson.toJson(answer[1])).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
    }

    static String text(JsonObject json, String name) {
        return json == null || !json.has(name) || json.get(name).isJsonNull() ? null : json.get(name).getAsString();
    }

    static JsonObject error(String code) {
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", code);
        return error;
    }

    static JsonObject respCode(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("respCode", code);
        return answer;
    }

    JsonObject keyAgreement(JsonObject request) throws Exception {
        String applicationId = text(request, "applicationId");
        if (!applicationIds.contains(applicationId)) {
            return respCode("96");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(hex.parseHex(text(request, "pubKey")))), true);
        byte[] wbk = Arrays.copyOf(agreement.generateSecret(), 16);
        byte[] tk = new byte[16];
        random.nextBytes(tk);
        String instanceId = randomHex(8);
        instances.put(instanceId, new Instance(applicationId, tk));

        JsonObject answer = respCode("00");
        answer.addProperty("pubKey", hex.formatHex(pair.getPublic().getEncoded()));
        answer.addProperty("kcv", hex.formatHex(aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", wbk, new byte[16], new byte[64])).substring(0, 6));
        answer.addProperty("instanceId", instanceId);
        answer.addProperty("tk", hex.formatHex(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", wbk, null, tk)));
        return answer;
    }

    Instance instance(JsonObject request, String applicationIdName) {
        Instance instance = instances.get(String.valueOf(text(request, "instanceId")));
        return instance != null && instance.applicationId().equals(text(request, applicationIdName)) ? instance : null;
    }

    JsonObject login(JsonObject request) throws Exception {
        Instance instance = instance(request, "applicationId");
        if (instance == null) {
            return respCode("12");
        }
        byte[] encKey = new byte[16];
        byte[] macKey = new byte[16];
        random.nextBytes(encKey);
        random.nextBytes(macKey);
        String sessionId = randomHex(16);
        sessions.put(sessionId, new Session(text(request, "instanceId"), encKey, macKey));

        JsonObject answer = respCode("00");
        answer.addProperty("sessionId", sessionId);
        answer.addProperty("encKey", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", instance.tk(), null, encKey)));
        answer.addProperty("macKey", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", instance.tk(), null, macKey)));
        return answer;
    }

    /** A page whose script posts a form to path and hands the answer to the bridge method. */
    static String page(String title, String fields, String path, String bridgeMethod, String extra) {
        return "<html><body><h3>" + title + "</h3><form id='f'>" + fields
                + "<button type='submit'>Submit</button></form><script>"
                + "document.getElementById('f').onsubmit = function (e) { e.preventDefault();"
                + " var data = Object.fromEntries(new FormData(e.target));" + extra
                + " fetch('" + path + "', {method: 'POST', body: JSON.stringify(data)}).then(function (r) {"
                + " return r.text().then(function (t) { if (r.ok) { webview." + bridgeMethod + "(t); }"
                + " else { webview.processError(JSON.parse(t).errorCode); } }); }); };</script></body></html>";
    }

    static String errorPage(String code) {
        return "<html><body><p>Registration failed (" + code + ")</p>"
                + "<script>webview.processError('" + code + "');</script></body></html>";
    }

    Object[] registrationPage(JsonObject request) {
        if (instance(request, "applicationId") == null) {
            return new Object[]{403, error("12")};
        }
        return new Object[]{200, page("Register your card",
                "<input name='pan' placeholder='Card number'><input name='expiry' placeholder='MMYY'>",
                "/registration/card", "processSecureResponse", "")};
    }

    String jwe(JWEHeader.Builder header, String payload) throws Exception {
        JWEObject jwe = new JWEObject(header.build(), new Payload(payload));
        jwe.encrypt(new RSAEncrypter(rsaKey));
        return jwe.serialize();
    }

    Object[] card(JsonObject request) throws Exception {
        String pan = text(request, "pan");
        String[] card = CARDS.stream().filter(c -> c[0].equals(pan) && c[1].equals(text(request, "expiry"))).findFirst().orElse(null);
        if (card == null) {
            return new Object[]{404, error("14")};
        }
        String registrationId = randomHex(8);
        String serverRandom = randomHex(16);
        registrations.put(registrationId, new Registration(card, serverRandom));
        return new Object[]{200, jwe(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128GCM)
                .keyID(rsaKey.getKeyID()).jwk(rsaKey.toPublicJWK())
                .customParam("srnd", serverRandom).customParam("rid", registrationId),
                "{\"maskedPan\":\"" + pan.substring(0, 6) + "******" + pan.substring(12) + "\"}")};
    }

    /** Checks the secure message's session and MAC, and gives its clear JSON, or null. */
    JsonObject openSecureMessage(JsonObject request) throws Exception {
        Session session = sessions.get(String.valueOf(text(request, "sessionID")));
        if (session == null || !session.instanceId().equals(text(request, "instanceId"))
                || instance(request, "applicationID") == null) {
            return null;
        }
        JsonObject message = gson.fromJson(text(request, "payload"), JsonObject.class);
        byte[] iv = hex.parseHex(text(message, "iv"));
        byte[] data = Base64.getDecoder().decode(text(message, "data"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(session.macKey(), "HmacSHA256"));
        mac.update(text(request, "sessionID").getBytes(StandardCharsets.UTF_8));
        mac.update(text(message, "type").getBytes(StandardCharsets.UTF_8));
        mac.update(iv);
        if (!MessageDigest.isEqual(mac.doFinal(data), hex.parseHex(text(message, "mac")))) {
            return null;
        }
        byte[] clear = aes(Cipher.DECRYPT_MODE, "AES/CBC/PKCS5Padding", session.encKey(), iv, data);
        return gson.fromJson(new String(clear, StandardCharsets.UTF_8), JsonObject.class);
    }

    Object[] pin(JsonObject request) throws Exception {
        JsonObject message = openSecureMessage(request);
        if (message == null) {
            return new Object[]{200, errorPage("63")};
        }
        String registrationId = text(message, "registrationId");
        Registration registration = registrations.get(String.valueOf(registrationId));
        if (registration == null) {
            return new Object[]{200, errorPage("12")};
        }
        JWEObject jwe = JWEObject.parse(text(message, "cardofBinJwe"));
        jwe.decrypt(new RSADecrypter(rsaKey));
        JsonObject pinData = gson.fromJson(jwe.getPayload().toString(), JsonObject.class);
        String pinBlock = text(pinData, "pinBlock");
        int pinLength = Integer.parseInt(pinBlock.substring(1, 2), 16);
        if (!registration.serverRandom.equals(text(pinData, "srnd")) || pinBlock.charAt(0) != '1'
                || pinLength != message.get("pinLength").getAsInt()) {
            return new Object[]{200, errorPage("12")};
        }
        if (!registration.card[2].equals(pinBlock.substring(2, 2 + pinLength))) {
            return new Object[]{200, errorPage("55")};
        }
        registration.otp = String.format("%06d", random.nextInt(1_000_000));
        System.out.println("Text message to the card holder: one-time code " + registration.otp
                + " for registration " + registrationId);
        return new Object[]{200, page("Enter the code sent to your phone", "<input name='otp'>",
                "/registration/otp", "processRegistrationResponse", " data.registrationId = '" + registrationId + "';")};
    }

    Object[] otp(JsonObject request) throws Exception {
        String registrationId = text(request, "registrationId");
        Registration registration = registrations.get(String.valueOf(registrationId));
        if (registration == null || registration.otp == null || !registration.otp.equals(text(request, "otp"))) {
            return new Object[]{400, error("N7")};
        }
        registration.otp = null;
        return new Object[]{200, jwe(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128GCM)
                .keyID(rsaKey.getKeyID()).customParam("rid", registrationId), "{\"status\":\"registered\"}")};
    }
}

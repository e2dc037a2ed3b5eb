/*
 * Shows a PIN entry field over the registration page. getInstance sets it up and setCallback must
 * be called before submit is pressed. Submit passes the text to onPinEntered, which checks it and
 * builds a format-1 PIN block. The block goes into a JWE (RSA-OAEP-256, A128GCM) encrypted to the
 * JWK in the card answer's header. The fragment then removes itself and reports the result with
 * the rid from that header.
 */
package com.quamera.nofsdk.request;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.quamera.nofsdk.R;
import com.quamera.nofsdk.o.Logger;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Takes the card PIN over the registration page. The PIN goes out as an ISO 9564 format-1 PIN
 * block with the server's random, encrypted to the server's key from the card answer's header.
 */
public class PinOverlayFragment extends Fragment {

    public static final String TAG = PinOverlayFragment.class.getName();

    public interface PinBlockCallback {

        void pinBlockFailure(String panBin);

        void pinBlockSuccess(String cardofBinJwe, int pinLength, String registrationId);
    }

    public String jwe;
    public String serverPublicKeyId;
    public String serverRandom;
    public String title;
    public String invalidPinCode;
    public String encryptionErrorCode;
    public PinBlockCallback callback;

    /**
     * invalidPinCode goes to pinBlockFailure for a PIN of the wrong length, encryptionErrorCode where
     * the PIN block cannot be encrypted.
     */
    public static PinOverlayFragment getInstance(String jwe, String serverPublicKeyId, String serverRandom, String title, String invalidPinCode, String encryptionErrorCode) {
        PinOverlayFragment fragment = new PinOverlayFragment();
        fragment.jwe = jwe;
        fragment.serverPublicKeyId = serverPublicKeyId;
        fragment.serverRandom = serverRandom;
        fragment.title = title;
        fragment.invalidPinCode = invalidPinCode;
        fragment.encryptionErrorCode = encryptionErrorCode;
        return fragment;
    }

    public void setCallback(PinBlockCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pin_overlay, container, false);
        ((TextView) view.findViewById(R.id.tv_pin_title)).setText(title);
        EditText pinField = view.findViewById(R.id.et_pin);
        view.findViewById(R.id.btn_pin_submit).setOnClickListener(v -> onPinEntered(pinField.getText().toString()));
        return view;
    }

    /**
     * Format 1: control 1, the PIN length, the PIN, then random fill to 16 digits.
     */
    static String pinBlock(String pin) {
        // For example, PIN "1234" gives "141234" followed by ten random hex digits. For 12 digits
        // the length digit is "c", which becomes "C", and two fill digits follow.
        StringBuilder block = new StringBuilder("1").append(Integer.toHexString(pin.length())).append(pin);
        SecureRandom random = new SecureRandom();
        while (block.length() < 16) {
            block.append(Integer.toHexString(random.nextInt(16)));
        }
        // Uppercasing also turns any random fill digits a to f into capitals.
        return block.toString().toUpperCase();
    }

    public void onPinEntered(String pin) {
        // Accepts 4 to 12 decimal digits, so the length always fits one hex digit. "123" or "12a4"
        // gives invalidPinCode.
        if (!pin.matches("[0-9]{4,12}")) {
            callback.pinBlockFailure(invalidPinCode);
            return;
        }
        try {
            JWEHeader cardHeader = JWEObject.parse(jwe).getHeader();
            Map<String, String> pinData = new HashMap<>();
            pinData.put("pinBlock", pinBlock(pin));
            pinData.put("srnd", serverRandom);
            JWEObject cardofBin = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A128GCM)
                    .keyID(serverPublicKeyId).build(), new Payload(new Gson().toJson(pinData)));
            // If the header has no JWK, this throws, and the catch reports encryptionErrorCode.
            cardofBin.encrypt(new RSAEncrypter(cardHeader.getJWK().toRSAKey()));

            ((View) getView().getParent()).setVisibility(View.GONE);
            // The commit is asynchronous, so the callback below runs before the fragment has
            // actually been removed.
            getParentFragmentManager().beginTransaction().remove(this).commit();
            // If the header has no rid, toString throws after the overlay is already hidden, and
            // encryptionErrorCode is reported.
            callback.pinBlockSuccess(cardofBin.serialize(), pin.length(), cardHeader.getCustomParam("rid").toString());
        } catch (Exception e) {
            Logger.debug(TAG, e);
            callback.pinBlockFailure(encryptionErrorCode);
        }
    }
}

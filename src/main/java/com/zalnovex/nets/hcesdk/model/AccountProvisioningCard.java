package com.zalnovex.nets.hcesdk.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A card as the host provisions it; CardData is built from it.
 */
@Getter
@Setter
public class AccountProvisioningCard {

    public String cardID;
    public String issuerID;
    public String tokenID;
    public String expiry;
    public String maskedPan;
    public String maskedRealPan;
    public int numTokensPerDownload;
    public String encryptedTLV;
    public String cardState;
    public int ttl;
    public String cardFaceIndex;
    public String track2DiscretionaryData;
}

package com.zalnovex.netspay.host.message;

import lombok.Getter;
import lombok.Setter;

/**
 * The device's half of the key agreement: its public key (hex X.509) and who it is.
 */
@Getter
@Setter
public class DHRequest {

    public String pubKey;
    public String deviceId;
    public String deviceOs;
    public String applicationId;
    public String authData;
}

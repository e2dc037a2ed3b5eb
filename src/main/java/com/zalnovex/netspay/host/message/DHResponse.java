package com.zalnovex.netspay.host.message;

import lombok.Getter;
import lombok.Setter;

/**
 * The host's half of the key agreement: its public key, the WBK's check value, the instance id and
 * the transport key wrapped under the WBK.
 */
@Getter
@Setter
public class DHResponse {

    public String respCode;
    public String pubKey;
    public String kcv;
    public String instanceId;
    public String tk;
}

package com.zalnovex.netspay.host.message;

import lombok.Getter;
import lombok.Setter;

/**
 * A secure message to the host, with the session and instance that it was made under.
 */
@Getter
@Setter
public class MAPSecureRequest {

    public String applicationID;
    public String sessionID;
    public String instanceId;
    public String payload;
}

package com.zalnovex.netspay.notification;

import lombok.Getter;
import lombok.Setter;

/**
 * The host's notice of a sale, which updates the stored transaction of the same token and ATC.
 */
@Getter
@Setter
public class SalesNotification {

    public String issuerID;
    public String tokenID;
    public String ATC;
    public String status;
    public String transDate;
    public String transTime;
    public String cardAcceptorName;
    public String cardAcceptorLocation;
    public String approvalCode;
    public String terminalID;
    public String stan;
    public String responseCode;
    public String redemptionAmt;
    public String loyaltyProvider;
}

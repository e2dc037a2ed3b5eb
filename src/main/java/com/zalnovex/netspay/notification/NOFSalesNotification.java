package com.zalnovex.netspay.notification;

/**
 * The host's notice of a sale on a NOF card.
 */
public class NOFSalesNotification extends SalesNotification {
}

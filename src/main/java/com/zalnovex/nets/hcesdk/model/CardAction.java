package com.zalnovex.nets.hcesdk.model;

/**
 * What updateCardStatus and updateNOFCardStatus do to a card.
 */
public enum CardAction {
    delete, suspend, resume
}

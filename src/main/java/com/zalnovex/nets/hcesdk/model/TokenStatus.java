package com.zalnovex.nets.hcesdk.model;

/**
 * A card's token state, as CardData.getCardTokenState reads it from the card state.
 */
public enum TokenStatus {
    ACTIVE, SUSPENDED, ERROR
}

package com.melvarex.events;

/**
 * Posted when owned content or subscriptions changed, so locks and purchase buttons are refreshed.
 */
public class UnlockContentEvent {
}

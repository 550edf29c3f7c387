package com.melvarex.events;

/**
 * Posted when the user turns push notifications on in the settings.
 */
public class PushActivationEvent {
}

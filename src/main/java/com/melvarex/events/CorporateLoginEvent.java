package com.melvarex.events;

/**
 * Posted when a corporate account signs in or out, so the kiosk data and the library are reloaded
 * for the new account.
 */
public class CorporateLoginEvent {
}

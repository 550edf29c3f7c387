package com.melvarex.events;

/**
 * Posted when the overview entries have been (re)loaded from the kiosk data, so the home screen is
 * rebuilt.
 */
public class OverviewLoadedEvent {
}

package com.melvarex.events;

/**
 * Posted when new issue data have been loaded into GenericMagDataHolder, so covers and buttons are
 * refreshed.
 */
public class DataLoadedEvent {
}

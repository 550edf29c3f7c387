package com.melvarex.events;

/**
 * Posted once the issues of a content id list (for example a corporate account's documents) have
 * been fetched and loaded.
 */
public class ContentIdListLoadedEvent {
}

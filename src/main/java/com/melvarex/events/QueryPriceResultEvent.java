package com.melvarex.events;

/**
 * Posted after a price query, telling whether new prices or trial periods were stored.
 */
public class QueryPriceResultEvent {
    private final boolean newDataAvailable;

    public QueryPriceResultEvent(boolean newDataAvailable) {
        this.newDataAvailable = newDataAvailable;
    }

    public boolean areNewDataAvailable() {
        return newDataAvailable;
    }
}

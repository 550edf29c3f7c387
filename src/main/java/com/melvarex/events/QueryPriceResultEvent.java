package com.melvarex.events;

/**
 * Posted after a price query, telling whether new prices or trial periods were stored and whether
 * it answered a subscriptions query.
 */
public class QueryPriceResultEvent {
    private final boolean newDataAvailable;
    private final boolean subscriptionsAnswer;

    public QueryPriceResultEvent(boolean newDataAvailable, boolean subscriptionsAnswer) {
        this.newDataAvailable = newDataAvailable;
        this.subscriptionsAnswer = subscriptionsAnswer;
    }

    public boolean isSubscriptionsAnswer() {
        return subscriptionsAnswer;
    }

    public boolean areNewDataAvailable() {
        return newDataAvailable;
    }
}

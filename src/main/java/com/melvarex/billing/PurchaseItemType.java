package com.melvarex.billing;

/**
 * How an item is sold on the store: a subscription, a managed in-app item bought once (an issue),
 * or a consumable in-app item (an article, owned through its content id once consumed).
 */
public enum PurchaseItemType {
    SUBSCRIPTION,
    MANAGED,
    CONSUMABLE
}

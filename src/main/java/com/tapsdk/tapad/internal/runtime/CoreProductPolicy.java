/*
 * Returns true only for product type 2, PRODUCT_AUCTION_CORE; any other type is false.
 */
package com.tapsdk.tapad.internal.runtime;

/**
 * Product-type checks for the packaged artifact.
 */
final class CoreProductPolicy {
    static final int PRODUCT_AUCTION_CORE = 2;

    private CoreProductPolicy() {}

    public static boolean auctionCoreEnabled(int productType) {
        return productType == PRODUCT_AUCTION_CORE;
    }
}

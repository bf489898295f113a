/*
 * Holds the fixed subscription data: three priced subscriptions, the one the single-product screen
 * sells, the free-trial choice that never reaches billing, and the web subscription page with the
 * product it buys.
 */
package com.ralvilin.malwarfireprotector.billing

/**
 * Subscriptions are pairs of the product id sent to billing and the price text shown for it.
 */
class BillingConstants {
    companion object {
        /** How many products the premium screen offers: 1 opens the single-product screen. */
        const val PRODUCTS_NUMBER = 3

        /**
         * The id half is nullable to match singleProduct's rule that a null id disables buying;
         * all three of these carry ids.
         */
        val SUBSCRIPTION_WEEKLY = Pair<String?, String>("premium_weekly", "1 week: $1.99")
        val SUBSCRIPTION_MONTHLY = Pair<String?, String>("premium_monthly", "1 month: $4.99")
        val SUBSCRIPTION_YEARLY = Pair<String?, String>("premium_yearly", "1 year: $29.99")

        /** The product of the single-product screen; with a null id its buy button does nothing. */
        val singleProduct = SUBSCRIPTION_YEARLY

        /** The limited version: chosen on the premium screens, never sent to billing. */
        const val SUBSCRIPTION_FREE_TRIAL = "free_trial"

        /** The product that the subscription web page buys. */
        const val BUY_VIEW_PRODUCT_ID = "premium_weekly"

        /** The subscription page, filled with isOrganic, afSub1 and the device language. */
        const val BUY_VIEW_DOMAIN = "https://example.com/subscribe?organic=%s&af_sub1=%s&lang=%s"
    }
}

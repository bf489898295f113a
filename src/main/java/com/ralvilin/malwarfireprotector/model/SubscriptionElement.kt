/*
 * Plain holder for a product's type, id and price, all as strings.
 */
package com.ralvilin.malwarfireprotector.model

class SubscriptionElement(
    var productType: String,
    var productId: String,
    var productPrice: String
)

/*
 * Update check outcome; only CONNECTION_ERROR sets an error text, and the others keep the default.
 */
package com.ralvilin.malwarfireprotector.service

enum class UpdateStatus(
        val isAvailable: Boolean = false,
    val error: String = ""
) {
    UPDATE_AVAILABLE(isAvailable = true),
    UPDATE_UNAVAILABLE(isAvailable = false),
    CONNECTION_ERROR(error = "No Internet Connection")
}

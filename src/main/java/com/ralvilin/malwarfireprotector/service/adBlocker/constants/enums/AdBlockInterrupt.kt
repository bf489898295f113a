/*
 * Two outcomes, OK and INTERRUPT; OK has ordinal 0.
 */
package com.ralvilin.malwarfireprotector.service.adBlocker.constants.enums

enum class AdBlockInterrupt {
    OK, INTERRUPT
}

/*
 * Two service commands; START has ordinal 0, STOP ordinal 1.
 */
package com.ralvilin.malwarfireprotector.service.adBlocker.constants.enums

enum class ServiceCommand {
    START,
    STOP,
}

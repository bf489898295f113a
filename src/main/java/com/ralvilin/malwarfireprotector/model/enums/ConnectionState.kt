/*
 * Two states for whether a connection is down or up.
 */
package com.ralvilin.malwarfireprotector.model.enums

enum class ConnectionState{
    DISCONNECTED,
    CONNECTED
}

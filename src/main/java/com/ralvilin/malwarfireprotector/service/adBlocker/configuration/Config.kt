/*
 * All parameters have defaults, so each class gets a no-argument constructor that Gson can use,
 * and JSON keys that are absent keep these defaults.
 */
package com.ralvilin.malwarfireprotector.service.adBlocker.configuration

/**
 * The ad blocker's settings, read from the settings.json asset: the hosts lists it blocks.
 */
class Config(var hosts: Hosts = Hosts()) {

    class Hosts(var items: MutableList<Item> = mutableListOf())

    /**
     * A hosts list in the assets at [location]. An item in state 2 is skipped; in any other state
     * its hosts are blocked.
     */
    class Item(var title: String = "", var location: String = "", var itemState: Int = 0)
}

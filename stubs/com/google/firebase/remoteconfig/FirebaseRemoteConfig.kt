// Stand-in for Firebase Remote Config (firebase-config), which Maven Central does not serve. There
// is no Remote Config server here: the values are the defaults the app sets from its XML map, and a
// fetch activates nothing. Only the members this app calls are here.
package com.google.firebase.remoteconfig

import android.app.ActivityThread
import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    private val values = HashMap<String, String>()

    /** Nothing is fetched here, so the fetch interval has nothing to pace. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /**
     * Reads a defaults map: <defaultsMap><entry><key>name</key><value>text</value></entry>...
     */
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = ActivityThread.currentApplication().resources.getXml(resourceId)
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlResourceParser.START_TAG -> tag = parser.name
                XmlResourceParser.END_TAG -> tag = null
                XmlResourceParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> key?.let { values[it] = parser.text.trim() }
                }
            }
        }
        parser.close()
        // The defaults are stored and the task is complete before this returns, whereas the
        // library stores them in the background.
        return Tasks.forResult(null)
    }

    /** With no server to fetch from, nothing new is activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    /** The value for the key, or "" for a key with no value, as Remote Config answers. */
    fun getString(key: String): String = values[key] ?: ""

    companion object {
        /**
         * Needs no FirebaseApp, unlike the library, whose getInstance throws while the default app
         * is uninitialized.
         */
        private val instance = FirebaseRemoteConfig()

        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {

    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

/*
 * Sets up the application at startup and reports install attribution state to subscribers of
 * RxEventBus. The constructor stores the object in a static field so other code can get the
 * application context without a Context parameter. onCreate configures Firebase Remote Config and
 * starts a fetch whose result is ignored. It then either starts AppsFlyer, whose listener
 * publishes an InstallState when conversion data arrives or fails, or, with no connection,
 * publishes a disconnected state after a delay. Subscribers therefore get the state
 * asynchronously, never from onCreate itself.
 */
package com.ralvilin.malwarfireprotector.util

import android.app.Application
import android.content.Context
import android.os.Handler
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.ralvilin.malwarfireprotector.R
import com.ralvilin.malwarfireprotector.model.AppsFlyerEvent
import com.ralvilin.malwarfireprotector.model.ConnectionInfo
import com.ralvilin.malwarfireprotector.model.InstallState
import com.ralvilin.malwarfireprotector.model.enums.ConnectionState
import com.ralvilin.malwarfireprotector.view.listeners.RxEventBus

class MainApplication : Application() {

    init {
        // The constructor sets this before onCreate runs; reading instance before the Application
        // object exists throws because the property is lateinit.
        instance = this
    }

    private val key = "YOUR_APPSFLYER_DEV_KEY"

    companion object {
        lateinit var instance: MainApplication private set

        fun getApplicationContext(): Context {
            return instance.applicationContext
        }
    }

    private lateinit var firebaseConfig: FirebaseRemoteConfig

    override fun onCreate() {
        super.onCreate()

        firebaseConfig = Firebase.remoteConfig

        // Within 120 seconds of a successful fetch, later fetch calls reuse the cached values
        // instead of going to the server.
        val configSettings = remoteConfigSettings { minimumFetchIntervalInSeconds = 120 }
        firebaseConfig.setConfigSettingsAsync(configSettings)
        // Values from this XML map apply until fetched values are activated, or for good if the
        // fetch fails.
        firebaseConfig.setDefaultsAsync(R.xml.remote_config_default_map)
        firebaseConfig.fetchAndActivate()
            .addOnCompleteListener {
                //nothing to do once the fetch completes
            }


        // Only this branch starts AppsFlyer; with no connection, attribution is never requested
        // during this run.
        if (ConnectionUtil.isInternetConnectionAvailable()) {

            AppsFlyerLib.getInstance().init(key, object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                    if(conversionData != null){
                        // A missing or different af_status counts as non-organic; only the exact
                        // string "Organic" gives true.
                        val isOrganic = conversionData["af_status"] as String? == "Organic"
                        // A missing af_sub1 becomes the four-letter string "null", not a Kotlin
                        // null.
                        val campaignPlace : String = conversionData["af_sub1"] as String? ?: "null"
                        val data = AppsFlyerEvent(isOrganic, campaignPlace)

                        // Success with null conversion data publishes nothing, so subscribers get
                        // no state from this callback.
                        val state = InstallState(ConnectionInfo(true, ConnectionState.CONNECTED), data)
                        RxEventBus.publish(state)
                    }
                }

                override fun onConversionDataFail(error: String?) {
                    Log.e(javaClass.simpleName, "error onAttributionFailure : $error")
                    RxEventBus.publish(InstallState(ConnectionInfo(false, ConnectionState.DISCONNECTED)))
                }

                override fun onAppOpenAttribution(conversionData: MutableMap<String, String>?) {
                    conversionData?.forEach { Log.d(javaClass.simpleName, "onAppOpen_attribute: ${it.key} = ${it.value}") }
                }

                override fun onAttributionFailure(error: String?) {
                    Log.e(javaClass.simpleName, "error onAttributionFailure : $error")
                }
            }, this)
            AppsFlyerLib.getInstance().startTracking(this)
        }else{
            // The no-argument Handler posts to the looper of the calling thread, here the thread
            // running onCreate, and fires after 2500 ms.
            Handler().postDelayed({
                RxEventBus.publish(InstallState(ConnectionInfo(false, ConnectionState.DISCONNECTED), AppsFlyerEvent()))
            }, 2500)
        }
    }
}

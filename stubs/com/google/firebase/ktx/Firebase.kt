// Stand-in for Firebase's Kotlin entry point (com.google.firebase:firebase-common-ktx), which Maven
// Central does not serve. Only the members this app calls are here.
package com.google.firebase.ktx

/**
 * The receiver of Firebase's Kotlin extensions, such as Firebase.remoteConfig.
 */
object Firebase

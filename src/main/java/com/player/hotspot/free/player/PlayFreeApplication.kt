/*
 * Initializes Firebase and then PlayAd once at process start, before any activity uses them.
 */
package com.player.hotspot.free.player

import android.app.Application
import com.google.firebase.FirebaseApp
import com.player.hotspot.free.playad.PlayAd

class PlayFreeApplication : Application() {


    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        PlayAd.init(this)
    }
}

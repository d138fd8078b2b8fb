/*
 * Shows a start screen that loads remote config, stores ad names and profiles from it, then runs
 * an ad sequence before opening the main screen. RemoteConfigListener fills the shared
 * PlayAd.adNames map and ProfileStore.profiles list, then calls Binding.startAds. startAds
 * prepares the start slot and, in a lifecycle coroutine, loads the game-begin slot and registers
 * callbacks that play it and then leave.
 */
package com.player.hotspot.free.player

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.base.BaseActivity
import app.base.BaseViewHolder as BaseBinding
import com.github.shadowsocks.database.Profile
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.player.hotspot.free.android.MainHotActivity
import com.player.hotspot.free.android.R
import com.player.hotspot.free.playad.PlayAd
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import profiles.ProfileStore

class PlayFreeActivity : BaseActivity() {

    private val binding by lazy { Binding() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Touch the lazy binding so the layout is set up
        binding
        // The complete listener runs on a failed fetch too, so it alone starts the ads once.
        Firebase.remoteConfig
            .fetchAndActivate()
            .addOnCompleteListener(RemoteConfigListener())
    }

    inner class Binding : BaseBinding(
        this@PlayFreeActivity,
        R.layout.activity_play_free,
    ) {


        /**
         * Prepares the start slot with its default callbacks, then drives the game-begin slot in
         * lifecycleScope, so the delays are cancelled if the activity is destroyed.
         */
        fun startAds() {
            PlayAd.startSlot.add(PlayAd.startSlot.callbacks)
            PlayAd.startSlot.prepare()
            lifecycleScope.launch {
                PlayAd.gameBeginSlot.add(PlayAd.gameBeginSlot.callbacks)
                PlayAd.gameBeginSlot.load()
                // Waits 3 seconds after the first load before adding the callbacks that lead to
                // the main screen and loading again.
                delay(3000)
                PlayAd.gameBeginSlot.add(PlayAd.gameBeginSlot.PlayAdCallbacks().apply {
                    // Leaves for the main screen once the ad was played or failed
                    val jump = {
                        lifecycleScope.launch {
                            // finish closes this screen, so Back from the main screen does not
                            // return here.
                            launchActivity(MainHotActivity::class.java)
                            finish()
                        }
                    }
                    // Waits 900 ms and then plays the game-begin slot in this activity; its play
                    // or fail callback then leaves the screen.
                    winListener = {
                        lifecycleScope.launch {
                            delay(900)
                            PlayAd.gameBeginSlot.play(this@PlayFreeActivity)
                        }
                    }
                    playListener = {
                        jump()
                    }
                    gameFailListener = {
                        jump()
                    }
                })
                PlayAd.gameBeginSlot.load()
            }
        }
    }

    inner class RemoteConfigListener : OnCompleteListener<Boolean> {
        override fun onComplete(task: Task<Boolean>) {
            val config = Firebase.remoteConfig.getString(getString(R.string.app_name))
            try {
                // Ad names per type, keyed by the type's name
                val parameters = JSONObject(config)
                PlayAd.AdType.values().forEach {
                    // A type missing from the JSON gets an empty name, e.g. with no "X" key
                    // adNames[X] becomes "".
                    PlayAd.adNames[it] =
                        parameters.optString(it.name, "")
                }


                val data =
                    Firebase.remoteConfig.getString(getString(R.string.app_name) + "Array")
                val jsonArray = JSONArray(data)
                // The list is emptied before the loop, so if an element throws, it keeps only the
                // profiles added before it.
                ProfileStore.profiles.clear()
                for (i in 0 until jsonArray.length()) {
                    with(jsonArray.getJSONObject(i)) {
                        ProfileStore.profiles.add(
                            Profile().also {
                                // The opt getters give "" or false for missing fields instead of
                                // throwing.
                                it.level = this@with.optString("level")
                                it.levelInfo = this@with.optString("levelInfo")
                                it.levelItem = this@with.optBoolean("levelItem")
                            }
                        )
                    }
                }


            } catch (e: Exception) {
                e.message
            }
            // Sits after the try, so ads start whether or not the config parsed.
            binding.startAds()
        }

    }

    inner class ConfigFailureListener : OnFailureListener {
        override fun onFailure(p0: Exception) {
            binding.startAds()
        }

    }

}

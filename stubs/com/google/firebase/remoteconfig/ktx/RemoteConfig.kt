/*
 * Stand-in for Firebase Remote Config, a server that can't be had here. A fetch reads a JSON object
 * of key to string value from the file that the system property remoteconfig.file names and makes
 * it the active values; a missing or malformed file fails the fetch and keeps the values before.
 * Within the minimum fetch interval a fetch reads nothing and completes with false.
 */
package com.google.firebase.remoteconfig.ktx

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfig internal constructor(val app: FirebaseApp) {
    private var values = mapOf<String, String>()
    /**
     * Zero until settings arrive, unlike Firebase's twelve-hour default.
     */
    private var minimumFetchInterval = 0L
    private var fetchedAt: Long? = null

    fun fetchAndActivate(): Task<Boolean> {
        val result = TaskCompletionSource<Boolean>()
        val now = SystemClock.elapsedRealtime()
        fetchedAt?.let { if (now - it < minimumFetchInterval * 1000) return Tasks.forResult(false) }
        // Completes before returning, unlike Firebase's network fetch.
        try {
            val json = JSONObject(File(System.getProperty("remoteconfig.file", "")).readText())
            values = json.keys().asSequence().associateWith { json.getString(it) }
            fetchedAt = now
            result.setResult(true)
        } catch (e: Exception) {
            result.setException(e)
        }
        return result.task
    }

    fun getString(key: String) = values[key] ?: ""

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        minimumFetchInterval = settings.minimumFetchIntervalInSeconds
        return Tasks.forResult(null)
    }
}

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds = 43200L
    }
}

private var instance: FirebaseRemoteConfig? = null

/**
 * One instance for each initialized FirebaseApp.
 */
val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseApp.getInstance().let { app ->
        instance?.takeIf { it.app === app } ?: FirebaseRemoteConfig(app).also { instance = it }
    }

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit) =
    FirebaseRemoteConfigSettings(FirebaseRemoteConfigSettings.Builder().apply(init).minimumFetchIntervalInSeconds)

/*
 * Stand-in for FirebaseApp (Firebase is not served here): the app that remote config works for.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var app: FirebaseApp? = null

        fun initializeApp(context: Context) = FirebaseApp(context.applicationContext).also { app = it }

        fun getInstance() = checkNotNull(app) { "FirebaseApp is not initialized" }
    }
}

/*
 * A plain stand-in for Google's Firebase client, which needs Play services and Google's servers.
 * The token is a UUID made once per install and kept in the app's preferences; no messages
 * arrive through it.
 */
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging internal constructor(private val context: Context) {
    var isAutoInitEnabled = false

    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).commit() }
            return Tasks.forResult(token)
        }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseMessaging =
            checkNotNull(FirebaseApp.current) { "FirebaseApp is not initialized" }.messaging
    }
}

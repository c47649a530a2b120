/*
 * A plain stand-in for Google's Firebase client, which needs Play services and Google's servers.
 * FirebaseApp only keeps the application context that FirebaseMessaging stores its token under.
 */
package com.google.firebase

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

class FirebaseApp private constructor(internal val context: Context) {
    internal val messaging by lazy { FirebaseMessaging(context) }

    companion object {
        internal var current: FirebaseApp? = null

        // Each call binds the context given, so the stand-in always follows the current application.
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? =
            FirebaseApp(context.applicationContext).also { current = it }
    }
}

// Plain stand-in for Firebase In-App Messaging (com.google.firebase:firebase-inappmessaging, not
// served here): no campaigns are fetched or shown, so there is no data to collect.
package com.google.firebase.inappmessaging

class FirebaseInAppMessaging private constructor() {

    fun setAutomaticDataCollectionEnabled(enabled: Boolean) {}

    companion object {
        private val instance = FirebaseInAppMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

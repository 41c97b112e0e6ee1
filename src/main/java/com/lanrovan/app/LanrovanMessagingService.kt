/*
 * Receives Firebase push messages, runs the base handling, then hands each message to Braze's
 * handler; a new token gets only the base handling.
 */
package com.lanrovan.app

import com.braze.push.BrazeFirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class LanrovanMessagingService : FirebaseMessagingService() {

  override fun onMessageReceived(message: RemoteMessage) {
    super.onMessageReceived(message)

    BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, message)
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token)
  }

}

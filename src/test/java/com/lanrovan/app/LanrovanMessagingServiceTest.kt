package com.lanrovan.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LanrovanMessagingServiceTest {
  @Test
  fun brazePushIsShownAndAnotherPushIsLeftAlone() {
    val app = RuntimeEnvironment.getApplication()
    val registered = app.packageManager.queryIntentServices(
      Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single().serviceInfo
    @Suppress("UNCHECKED_CAST")
    val service = Robolectric.buildService(Class.forName(registered.name) as Class<FirebaseMessagingService>).create().get()
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    fun deliver(vararg data: Pair<String, String>) {
      val before = notifications.allNotifications.size
      service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }))
      // Braze builds the notification off the main thread
      for (i in 0 until 100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (notifications.allNotifications.size > before) break
        Thread.sleep(20)
      }
    }

    deliver("_ab" to "true", "t" to "Sale", "a" to "Half price today")
    deliver("title" to "Other", "body" to "Not for Braze")

    assertEquals(LanrovanMessagingService::class.java.name, registered.name)
    assertEquals(
      listOf("Sale" to "Half price today"),
      notifications.allNotifications.map {
        it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
      },
    )
  }
}

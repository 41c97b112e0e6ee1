/*
 * Checks that the manifest's messaging service shows a push carrying "_ab", with "t" as title and
 * "a" as text, and posts nothing for a push without it.
 */
package com.lanrovan.app

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanrovanMessagingServiceTest {
  @Test
  fun brazePushIsShownAndAnotherPushIsLeftAlone() {
    val host = TestHost()
    val service = host.messagingService()
    host.deliver(service, "_ab" to "true", "t" to "Sale", "a" to "Half price today")
    val notifications = host.deliver(service, "title" to "Other", "body" to "Not for Braze")

    assertEquals(LanrovanMessagingService::class.java, service.javaClass)
    // deliver returns all notifications posted so far, so a single entry means the second push
    // added none.
    assertEquals(
      listOf("Sale" to "Half price today"),
      notifications.map {
        it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
      },
    )
  }
}

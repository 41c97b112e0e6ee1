/*
 * Gives tests and the example one Robolectric world: a resumed activity, a React context whose
 * emitter records events in order, and a MediaStore provider that scan fills before anything
 * queries it. Every wait goes through idleUntil, which steps the main looper one 16 ms frame at a
 * time. Events pile up for the host's whole life, so callers clear them or count from a saved
 * size.
 */
package com.lanrovan.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.JavaArray
import com.facebook.react.bridge.JavaMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lanrovan.app.cupidgallery.CupidGalleryModule
import com.lanrovan.app.cupidgallery.CupidGalleryPackage
import com.lanrovan.stubs.MediaStoreProvider
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The hosts' part, as tests and the example play it: the media scanner fills the MediaStore
 * stand-in, React Native gives a context whose emitter keeps (and may print) each event, and an
 * activity's window holds the views.
 */
class TestHost(private val print: Boolean = false) {
  /**
   * Each entry pairs the event name with its payload; the target tag is dropped, so only name and
   * order tell events apart.
   */
  val events = mutableListOf<Pair<String, JavaMap>>()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication(), object : RCTEventEmitter {
    override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
      // The cast needs a payload, so every event sent must carry a map.
      events.add(eventName to event as JavaMap)
      if (print) println("event $eventName $event")
    }
  })
  val themedContext = ThemedReactContext(reactContext, activity)

  init {
    // Frames come at vsync, 16 ms apart, as on a device: the gallery re-posts its frame callback.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    // Registered under MediaStore.AUTHORITY, the provider gets every content resolver call for
    // that authority: the inserts below and the gallery's queries.
    Robolectric.buildContentProvider(MediaStoreProvider::class.java)
      .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
  }

  /** Inserts the file's row as the media scanner would; the size is read from the file. An mp4 is a video. */
  fun scan(file: File, bucket: String?, bucketId: Int, dateAdded: Long, withSize: Boolean = true) {
    val extension = file.extension.lowercase()
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // inJustDecodeBounds fills outWidth and outHeight from the header without building a bitmap.
    BitmapFactory.decodeFile(file.path, bounds)
    RuntimeEnvironment.getApplication().contentResolver.insert(
      if (extension == "mp4") MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
      ContentValues().apply {
        put("_data", file.path)
        // For example, jpg gives "image/jpeg", png gives "image/png" and mp4 gives "video/mp4".
        put("mime_type", (if (extension == "mp4") "video/" else "image/") + if (extension == "jpg") "jpeg" else extension)
        put("_size", file.length())
        // withSize false stores 0 by 0, a row without a size.
        put("width", if (withSize) bounds.outWidth else 0)
        put("height", if (withSize) bounds.outHeight else 0)
        put("orientation", 0)
        put("bucket_id", bucketId)
        put("bucket_display_name", bucket)
        put("date_added", dateAdded)
        put("_display_name", file.name)
      })
  }

  /** What JS gets from CupidGalleryModule.getAlbums, through the package as React Native loads it. */
  fun albums(): JavaArray {
    val module = CupidGalleryPackage().createNativeModules(reactContext).single() as CupidGalleryModule
    var result: Any? = null
    module.getAlbums(object : Promise {
      override fun resolve(value: Any?) { result = value }
    })
    // The promise may be resolved after getAlbums returns, so the looper is stepped until resolve
    // has stored a value.
    idleUntil { result != null }
    return result as JavaArray
  }

  /** Shows the view in the activity's window, as React Native's root view holds it. */
  fun show(view: View) {
    activity.setContentView(view)
    // A width over 0 means a layout pass has run, so children exist for the caller.
    idleUntil { view.width > 0 }
  }

  /** Runs the main looper frame by frame until the condition holds (Glide and IO work off it). */
  fun idleUntil(condition: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    // Up to 2000 rounds, 32 s of looper time; the 5 ms sleep gives work on other threads time to
    // post back. The condition is checked after each frame, so idleUntil { true } advances exactly
    // one frame.
    for (i in 0 until 2000) {
      looper.idleFor(Duration.ofMillis(16))
      if (condition()) return
      Thread.sleep(5)
    }
    throw AssertionError("condition not met")
  }

  fun eventNames() = events.map { it.first }

  /** A touch as the window hands it on: at screen y, offset into the view whose top is there. */
  fun touch(target: View, action: Int, x: Float, y: Float, viewTop: Float = 0f) =
    MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y + viewTop, 0).apply {
      offsetLocation(0f, -viewTop)
      target.dispatchTouchEvent(this)
    }

  /** The service that the manifest registers for Firebase's messaging event. */
  fun messagingService(): FirebaseMessagingService {
    val app = RuntimeEnvironment.getApplication()
    // single() fails unless exactly one service in this package handles the action.
    val registered = app.packageManager.queryIntentServices(
      Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single().serviceInfo
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildService(Class.forName(registered.name) as Class<FirebaseMessagingService>).create().get()
  }

  /** Delivers a push as Firebase does and gives the notifications posted so far. */
  fun deliver(service: FirebaseMessagingService, vararg data: Pair<String, String>): List<Notification> {
    val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    val before = notifications.allNotifications.size
    service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }))
    // Braze builds the notification off the main thread
    for (i in 0 until 100) {
      shadowOf(Looper.getMainLooper()).idle()
      if (notifications.allNotifications.size > before) break
      Thread.sleep(20)
    }
    return notifications.allNotifications
  }

  companion object {
    /** A real JPEG file of the given size. */
    fun jpeg(dir: File, name: String, width: Int, height: Int): File {
      val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
      // The left half is orange and the right half stays black, so the image isn't uniform.
      image.createGraphics().apply { color = Color.ORANGE; fillRect(0, 0, width / 2, height) }
      return File(dir, name).also { ImageIO.write(image, "jpg", it) }
    }
  }
}

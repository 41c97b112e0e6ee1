/*
 * Runs both views end to end on a real folder and prints each result and event. Images are scanned
 * into MediaStore by folder, and the first album fills the grid with its cover selected. A tap and
 * two drags are replayed, and the tapped asset goes into the crop view, which is turned and reset
 * by command. Two pushes then go to the messaging service that the manifest registers.
 */
package com.lanrovan.app

import android.app.Notification
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.lanrovan.app.cupidcrop.CupidCropPackage
import com.lanrovan.app.cupidcrop.CupidCropViewManager
import com.lanrovan.app.cupidgallery.CupidGalleryPackage
import com.lanrovan.app.cupidgallery.CupidGalleryViewManager
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The hosts' part, on the images of a folder: `mvn test -Dtest=Example -Dimages=DIR` (README.md).
 * The media scanner fills the MediaStore, React Native loads both packages and drives their jobs,
 * and Firebase delivers two pushes; every result and event is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val folder = File(System.getProperty("images")?.takeIf { it.isNotEmpty() } ?: error("name the folder: -Dimages=DIR"))
    val host = TestHost(print = true)
    // Files go in oldest first, and each folder becomes a bucket whose id is the hash of its
    // lowercased path; dates are stored in seconds.
    folder.walk().filter { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif") }
      .sortedBy { it.lastModified() }
      .forEach { host.scan(it, it.parentFile.name, it.parentFile.path.lowercase().hashCode(), it.lastModified() / 1000) }

    val albums = host.albums()
    println("getAlbums resolved $albums")
    if (albums.size() == 0) println("No images in '${folder.path}': the album list is empty.")
    else showGalleryAndCrop(host, albums.getMap(0))

    val service = host.messagingService()
    // Only the first push carries "_ab", with its title and text under "t" and "a"; the second
    // uses "title" and "body", and LanrovanMessagingServiceTest expects it to post nothing.
    for (push in listOf(arrayOf("_ab" to "true", "t" to "Hello", "a" to "A Braze push"), arrayOf("title" to "Hi", "body" to "Another push"))) {
      val posted = host.deliver(service, *push).map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() + ": " + it.extras.getCharSequence(Notification.EXTRA_TEXT) }
      println("push ${push.toMap()} -> notifications posted so far: $posted")
    }
  }

  private fun showGalleryAndCrop(host: TestHost, album: ReadableMap) {
    val manager = CupidGalleryPackage().createViewManagers(host.reactContext).single() as CupidGalleryViewManager
    println("gallery events ${manager.getExportedCustomBubblingEventTypeConstants()}")
    val view = manager.createViewInstance(host.themedContext)
    host.show(view)
    manager.setMediaType(view, "photo")
    manager.setAlbum(view, album)
    // The cover asset is selected, so its cell shows badge 1.
    manager.setSelectedAssets(view, Arguments.createArray().apply { pushMap(album.getMap("asset")) })
    host.idleUntil { view.adapter.itemCount == album.getInt("count") }
    println("album '${album.getString("title")}': ${view.adapter.itemCount} images in the grid")
    val recycler = view.requireViewById<RecyclerView>(R.id.cupid_image_picker_recycler_view)
    host.idleUntil { recycler.childCount == view.adapter.itemCount }
    println("badges of the selection: ${(0 until recycler.childCount).map { recycler.getChildAt(it).requireViewById<TextView>(R.id.index_label).text }}")

    println("tap the first cell:")
    recycler.getChildAt(0).performClick()
    println("drag down from the top:")
    // The first point is a down and the rest are moves; starting from the grid's top, this gesture
    // sends topPullToDown.
    listOf(10f, 110f, 111f, 150f).forEachIndexed { i, y -> host.touch(recycler, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, 10f, y) }
    host.touch(recycler, MotionEvent.ACTION_UP, 10f, 150f)
    println("drag above the view:")
    // The view's top is 200 px down the screen, so these moves reach 60 to 120 px above it and
    // send the pan events.
    listOf(20f, -60f, -80f, -120f).forEachIndexed { i, y -> host.touch(recycler, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, 10f, y, 200f) }
    host.touch(recycler, MotionEvent.ACTION_UP, 10f, -120f, 200f)

    val asset = host.events.last { it.first == "topSelectAsset" }.second.getMap("asset")!!
    val cropManager = CupidCropPackage().createViewManagers(host.reactContext).single() as CupidCropViewManager
    println("crop events ${cropManager.getExportedCustomBubblingEventTypeConstants()}, commands ${cropManager.getCommandsMap()}")
    val crop = cropManager.createViewInstance(host.themedContext)
    host.show(crop)
    println("set asset ${asset.getString("path")}:")
    load(host) { cropManager.setAsset(crop, asset) }
    for (name in listOf("rotateClockwise", "rotateCounterClockwise", "reset")) {
      println("command $name:")
      val id = cropManager.getCommandsMap().getValue(name).toString()
      // Reset reloads the bitmap, so it waits for topChangeResettable; the rotations are read
      // straight after the call.
      if (name == "reset") load(host) { cropManager.receiveCommand(crop, id, null) }
      else cropManager.receiveCommand(crop, id, null)
      println("  rotation ${crop.cropImageView.rotatedDegrees}, crop ${crop.cropImageView.cropRect} of ${crop.cropImageView.wholeImageRect}")
    }
  }

  private fun load(host: TestHost, start: () -> Unit) {
    // Only events after this size count, so a topChangeResettable from an earlier load can't end
    // the wait.
    val before = host.events.size
    start()
    host.idleUntil { host.events.drop(before).any { it.first == "topChangeResettable" } }
  }
}

/*
 * Tests the crop view as React Native drives it. An asset map set as a prop loads a sampled
 * bitmap, and the view reports its crop in the file's pixels by topCropAsset and whether it can be
 * reset by topChangeResettable. Commands turn it by quarter turns or reset it, and the sample size
 * and crop rect helpers are checked on their own.
 */
package com.lanrovan.app.cupidcrop

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.view.MotionEvent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaMap
import com.facebook.react.bridge.WritableMap
import com.lanrovan.app.TestHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CupidCropViewTest {
  @get:Rule val folder = TemporaryFolder()

  private lateinit var host: TestHost
  private lateinit var manager: CupidCropViewManager
  private lateinit var view: CupidCropView

  @Before
  fun setUp() {
    host = TestHost()
    manager = CupidCropPackage().createViewManagers(host.reactContext).single() as CupidCropViewManager
    view = manager.createViewInstance(host.themedContext)
    host.show(view)
  }

  /** An asset map as the gallery's topSelectAsset sends it. */
  private fun asset(file: File, width: Int, height: Int, crop: Rect = Rect(0, 0, width, height)) =
    Arguments.createMap().apply {
      putString("path", "file://${file.path}")
      putString("uri", "file://${file.path}")
      putString("mimeType", "image/jpeg")
      putDouble("fileSize", file.length().toDouble())
      putInt("width", width)
      putInt("height", height)
      // CropRect takes left, top, width and height, so right and bottom become sizes here.
      putMap("cropRect", CropRect(crop.left, crop.top, crop.width(), crop.height()).toReadableMap())
      putInt("rotate", 0)
      putInt("orientation", 0)
      putDouble("timestamp", 100.0)
    }

  private fun load(asset: WritableMap) {
    manager.setAsset(view, asset)
    // topChangeResettable is the last event of a load, so waiting for it covers the whole decode.
    host.idleUntil { "topChangeResettable" in host.eventNames() }
  }

  private fun crops() = host.events.filter { it.first == "topCropAsset" }
    .map { (it.second.getMap("croppedAsset")!!.getMap("cropRect") as JavaMap).toMap() }

  private fun resettable() = host.events.last { it.first == "topChangeResettable" }.second["resettable"]

  private fun touch(action: Int, x: Float, y: Float) = host.touch(view.cropImageView, action, x, y)

  private fun command(id: String) {
    host.events.clear()
    manager.receiveCommand(view, id, null)
    host.idleUntil { true }
  }

  @Test
  fun loadShowsTheSampledImageWithItsStoredCropAndRotation() {
    val file = TestHost.jpeg(folder.root, "big.jpg", 4200, 5600)
    val asset = asset(file, 4200, 5600, Rect(600, 800, 2400, 3200)).apply { putInt("rotate", 90) }
    // 4200 by 5600 samples by 2 to 2100 by 2800, while the stored crop, (600, 800) to (2400,
    // 3200), is reported in file pixels as 1800 by 2400.
    load(asset)

    assertEquals(2, view.sampleSize)
    assertEquals(Rect(0, 0, 2100, 2800), view.cropImageView.wholeImageRect)
    assertEquals(90, view.cropImageView.rotatedDegrees)
    assertEquals(listOf(mapOf("x" to 600, "y" to 800, "width" to 1800, "height" to 2400)), crops())
    assertEquals(listOf("topCropAsset", "topChangeResettable", "topChangeResettable"), host.eventNames())
    assertEquals(true, resettable())

    // the same path again keeps the user's crop
    host.events.clear()
    // A different crop on the same path still emits nothing.
    manager.setAsset(view, asset(file, 4200, 5600))
    host.idleUntil { true }
    assertEquals(listOf<String>(), host.eventNames())
  }

  @Test
  fun loadOfAnAssetWithoutSizeCropsTheWholeBitmap() {
    // Width and height 0 mean an unknown size; the crop covers the whole 2100 by 2800 bitmap, is
    // reported doubled, and isn't resettable.
    load(asset(TestHost.jpeg(folder.root, "big.jpg", 4200, 5600), 0, 0))

    assertEquals(2, view.sampleSize)
    assertEquals(Rect(0, 0, 2100, 2800), view.cropImageView.cropRect)
    assertEquals(listOf(mapOf("x" to 0, "y" to 0, "width" to 4200, "height" to 5600)), crops())
    assertEquals(false, resettable())
  }

  @Test
  fun movingTheOverlayEmitsTheNewCropInFullResolutionPixels() {
    load(asset(TestHost.jpeg(folder.root, "big.jpg", 4200, 5600), 4200, 5600))
    host.events.clear()
    // The drag starts 2 px inside the crop window's top-left corner and ends 78 px further down
    // and right.
    val window = view.cropImageView.cropWindowRect!!
    touch(MotionEvent.ACTION_DOWN, window.left + 2, window.top + 2)
    touch(MotionEvent.ACTION_MOVE, window.left + 40, window.top + 40)
    touch(MotionEvent.ACTION_MOVE, window.left + 80, window.top + 80)
    touch(MotionEvent.ACTION_UP, window.left + 80, window.top + 80)

    val moved = view.cropImageView.cropRect!!
    assertEquals(
      mapOf("x" to moved.left * 2, "y" to moved.top * 2, "width" to moved.width() * 2, "height" to moved.height() * 2),
      crops().last(),
    )
    // The moved crop keeps its right edge at the sampled width, 2100, and each value is doubled in
    // the report.
    assertEquals(2100, moved.right)
    assertEquals("topChangeResettable", host.eventNames().last())
    assertEquals(true, resettable())
  }

  @Test
  fun resetTurnsBackAndReloadsWithTheCentredCrop() {
    val file = TestHost.jpeg(folder.root, "wide.jpg", 400, 300)
    // A half turn and a crop at the left edge are away from the default, so resettable starts
    // true.
    load(asset(file, 400, 300, Rect(0, 0, 225, 300)).apply { putInt("rotate", 180) })
    assertEquals(true, resettable())

    command("1")
    host.idleUntil { "topChangeResettable" in host.eventNames() }

    assertEquals(0, view.cropImageView.rotatedDegrees)
    // A 3:4 crop 300 high is 225 wide; (400 - 225) / 2 = 87.5 gives left 87 and right 87 + 225 =
    // 312.
    assertEquals(Rect(87, 0, 312, 300), view.cropImageView.cropRect)
    assertEquals(listOf(mapOf("x" to 87, "y" to 0, "width" to 225, "height" to 300)), crops())
    assertEquals(false, resettable())
  }

  @Test
  fun rotateCommandsTurnByQuarterTurnsWithACentredThreeByFourCrop() {
    load(asset(TestHost.jpeg(folder.root, "big.jpg", 4200, 5600), 4200, 5600))
    fun assertCentredThreeByFour(degrees: Int) {
      val window = view.cropImageView.cropWindowRect!!
      assertEquals(degrees, view.cropImageView.rotatedDegrees)
      val crop = view.cropImageView.cropRect!!
      // At 90 or 270 degrees the crop shows turned, so width and height swap before the ratio
      // check.
      val (shownWidth, shownHeight) = if (degrees % 180 == 0) crop.width() to crop.height() else crop.height() to crop.width()
      assertEquals(0.75f, shownWidth.toFloat() / shownHeight, 0.01f)
      assertEquals(0.75f, window.width() / window.height(), 0.01f)
      assertEquals(view.width / 2f, window.centerX(), 1f)
      assertEquals(view.height / 2f, window.centerY(), 1f)
    }

    // Command "2" turns clockwise through 90, 180, 270 and back to 0; "3" below turns
    // counter-clockwise.
    listOf(90, 180, 270, 0).forEach { command("2"); assertCentredThreeByFour(it) }
    command("3")
    assertCentredThreeByFour(270)
    // No command has id "9": the rotation stays and no event is sent.
    command("9")
    assertCentredThreeByFour(270)
    assertEquals(listOf<String>(), host.eventNames())
  }

  @Test
  fun sampleSizeHalvesOnlyWhileBothHalvesStillReachTheRequest() {
    fun sampleSize(width: Int, height: Int) = SampleSizeCalculator.calculateInSampleSize(
      BitmapFactory.Options().apply { outWidth = width; outHeight = height }, 2048, 2730)
    // With a request of 2048 by 2730, 6000 by 8000 halves once to 3000 by 4000, both still at or
    // above it, and a second halving would undershoot; 4200 by 2000 stays at 1 because half its
    // height, 1000, is under 2730.
    assertEquals(2, sampleSize(6000, 8000))
    assertEquals(1, sampleSize(300, 400))
    assertEquals(1, sampleSize(4200, 2000))
    assertEquals(1, sampleSize(-1, -1))
  }

  @Test
  fun cropRectsAreFittedScaledAndReadBack() {
    fun cropAsset(width: Int, height: Int) =
      CropAsset("p", "u", "image/jpeg", 1.0, width, height, 0, CropRect(1, 2, 3, 4), 90, 5.0)
    // Wide 4000 by 3000 keeps its full height and takes 3000 * 0.75 = 2250 width at left 875; tall
    // 3000 by 5000 keeps its full width and is 4000 high at top 500.
    assertEquals(Rect(875, 0, 3125, 3000), cropAsset(4000, 3000).computeCropRect(0.75))
    assertEquals(Rect(0, 500, 3000, 4500), cropAsset(3000, 5000).computeCropRect(0.75))
    // Turned 90 degrees, 3000 by 4000 shows as 4000 by 3000, so the rect equals the wide case.
    assertEquals(Rect(875, 0, 3125, 3000), cropAsset(3000, 4000).computeCropRect(0.75, rotate = 90))
    assertEquals(
      mapOf("x" to 20, "y" to 40, "width" to 200, "height" to 400),
      (cropAsset(1, 1).scaleCropRect(Rect(10, 20, 110, 220), 2).toReadableMap() as JavaMap).toMap(),
    )
    val map = cropAsset(4000, 3000).toMap()
    assertEquals(map.toString(), CropAsset.fromReadableMap(map).toMap().toString())
  }
}

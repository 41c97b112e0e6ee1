/*
 * Drives the gallery through its manager over three 120 by 80 images, two in Camera and one in
 * Screenshots, with the newest stored without a size. Props pick album, media type and selection;
 * a tapped cell sends topSelectAsset, and drags from the grid's top or above it send pull-down and
 * pan events. Further tests cover the per-frame layout, cell spacing and the 3:4 crop helper.
 */
package com.lanrovan.app.cupidgallery

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaMap
import com.facebook.react.bridge.ReadableMap
import com.lanrovan.app.R
import com.lanrovan.app.TestHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CupidGalleryViewTest {
  @get:Rule val folder = TemporaryFolder()

  private lateinit var host: TestHost
  private lateinit var files: List<File>
  private lateinit var manager: CupidGalleryViewManager
  private lateinit var view: CupidGalleryView

  @Before
  fun setUp() {
    host = TestHost()
    files = (0..2).map { TestHost.jpeg(folder.root, "$it.jpg", 120, 80) }
    host.scan(files[0], "Camera", 1, 100)
    host.scan(files[1], "Screenshots", 2, 200)
    host.scan(files[2], "Camera", 1, 300, withSize = false)
    manager = CupidGalleryPackage().createViewManagers(host.reactContext).single() as CupidGalleryViewManager
    view = manager.createViewInstance(host.themedContext)
    host.show(view)
  }

  private val recycler: RecyclerView get() = view.requireViewById(R.id.cupid_image_picker_recycler_view)

  /**
   * The holder is null for a cell not laid out, so callers wait for the cells first.
   */
  private fun cell(position: Int) = recycler.findViewHolderForAdapterPosition(position)!!.itemView

  private fun tap(position: Int): ReadableMap {
    cell(position).performClick()
    // The click sends topSelectAsset at once, so the newest one is this tap's.
    return host.events.last { it.first == "topSelectAsset" }.second.getMap("asset")!!
  }

  /**
   * Taps each cell in order, adding one topSelectAsset per cell to the events.
   */
  private fun paths() = (0 until view.adapter.itemCount).map { tap(it).getString("path") }

  @Test
  fun gridShowsTheImagesNewestFirstInFourColumnsWithThumbnails() {
    // Thumbnails load off the main thread, so the wait covers drawables as well as cells.
    host.idleUntil { recycler.childCount == 3 && (0..2).all { cell(it).requireViewById<ImageView>(R.id.image).drawable != null } }

    // Newest first: dates 300, 200 and 100 put files 2, 1 and 0 in that order.
    assertEquals(files.reversed().map { "file://${it.path}" }, paths())
    assertEquals(4, (recycler.layoutManager as GridLayoutManager).spanCount)
  }

  @Test
  fun albumPropLimitsTheGridToItsBucketAndNullShowsAllAgain() {
    host.idleUntil { view.adapter.itemCount == 3 }
    // Largest first gives Camera (2) then Screenshots (1).
    val album = host.albums().getMap(1)
    assertEquals("Screenshots", album.getString("title"))

    manager.setAlbum(view, album)
    host.idleUntil { view.adapter.itemCount == 1 }
    assertEquals(listOf("file://${files[1].path}"), paths())

    // A null album drops the filter and all three return.
    manager.setAlbum(view, null)
    host.idleUntil { view.adapter.itemCount == 3 }
  }

  @Test
  fun selectedAssetsShowTheirPlaceOnTheSelectedBadge() {
    host.idleUntil { view.adapter.itemCount == 3 }
    val (newest, middle) = files.reversed().map { "file://${it.path}" }
    // The selection lists the middle image first and the newest second, and the badges follow that
    // order, not the grid's.
    manager.setSelectedAssets(view, Arguments.createArray().apply {
      pushMap(Arguments.createMap().apply { putString("path", middle) })
      pushMap(Arguments.createMap().apply { putString("path", newest) })
    })
    host.idleUntil { true }

    val labels = (0..2).map { cell(it).requireViewById<TextView>(R.id.index_label).text.toString() }
    val badges = (0..2).map { shadowOf(cell(it).requireViewById<View>(R.id.indicator).background).createdFromResId }
    // Cell 0, the newest, shows "2", cell 1 shows "1", and the unselected cell shows no number and
    // the none indicator.
    assertEquals(listOf("2", "1", ""), labels)
    assertEquals(
      listOf(R.drawable.cupid_gallery_indicator_selected, R.drawable.cupid_gallery_indicator_selected, R.drawable.cupid_gallery_indicator_none),
      badges,
    )
  }

  @Test
  fun tapEmitsTheAssetWithItsCentredCropAndTheExifSizeWhereMediaStoreHasNone() {
    host.idleUntil { view.adapter.itemCount == 3 }

    val asset = tap(0) as JavaMap
    assertEquals("file://${files[2].path}", asset["path"])
    assertEquals("image/jpeg", asset["mimeType"])
    // MediaStore has 0 by 0 for this file, so 120 by 80 is read from the file itself.
    assertEquals(120, asset["width"])
    assertEquals(80, asset["height"])
    // The centred 3:4 crop of 120 by 80 is 80 * 0.75 = 60 wide at x (120 - 60) / 2 = 30.
    assertEquals(mapOf("x" to 30, "y" to 0, "width" to 60, "height" to 80), asset["cropRect"])
    assertEquals(300.0, asset["timestamp"])

    // a file gone since the scan has no EXIF to read: the tap still emits, with the size unknown
    files[2].delete()
    assertEquals(listOf(-1, -1), (tap(0) as JavaMap).let { listOf(it["width"], it["height"]) })
  }

  @Test
  fun mediaTypePropListsPhotosVideosOrBoth() {
    host.idleUntil { view.adapter.itemCount == 3 }
    val video = File(folder.root, "clip.mp4").apply { writeBytes(ByteArray(8)) }
    // scan files an mp4 under the video collection with type video/mp4.
    host.scan(video, "Camera", 1, 400)
    manager.setMediaType(view, "video")
    host.idleUntil { view.adapter.itemCount == 1 && recycler.childCount == 1 }
    assertEquals(listOf("file://${video.path}"), paths())

    manager.setMediaType(view, "photo")
    host.idleUntil { view.adapter.itemCount == 3 }
    manager.setMediaType(view, "all")
    host.idleUntil { view.adapter.itemCount == 4 }
  }

  @Test
  fun removedGalleryStopsItsPerFrameLayoutUntilShownAgain() {
    var layouts = 0
    // One frame first lets pending layouts run; then ten frames are counted.
    fun layoutsInTenFrames(): Int {
      host.idleUntil { true }
      layouts = 0
      repeat(10) { host.idleUntil { true } }
      return layouts
    }
    host.activity.setContentView(View(host.activity))
    view.getChildAt(0).viewTreeObserver.addOnGlobalLayoutListener { layouts++ }
    assertEquals(0, layoutsInTenFrames())

    host.show(view)
    // Attached, the grid lays out once per 16 ms frame: ten frames, ten layouts.
    assertEquals(10, layoutsInTenFrames())
  }

  private fun touch(action: Int, y: Float, viewTop: Float = 0f) = host.touch(recycler, action, 10f, y, viewTop)

  // The grid takes over a drag at its first move past the touch slop; that move reaches no
  // listener, as on a device.
  @Test
  fun pullDownFiresOncePerGestureFromTheTop() {
    host.idleUntil { view.adapter.itemCount == 3 }
    // Each round is a full gesture from down to up; its later moves don't repeat the event, and
    // the next gesture sends it again.
    repeat(2) {
      touch(MotionEvent.ACTION_DOWN, 10f)
      touch(MotionEvent.ACTION_MOVE, 110f)
      touch(MotionEvent.ACTION_MOVE, 111f)
      touch(MotionEvent.ACTION_MOVE, 141f)
      touch(MotionEvent.ACTION_MOVE, 142f)
      touch(MotionEvent.ACTION_MOVE, 200f)
      touch(MotionEvent.ACTION_UP, 200f)
    }
    assertEquals(listOf("topPullToDown", "topPullToDown"), host.eventNames())
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun dragAboveTheViewEmitsPanStartMoveAndEndInDp() {
    host.idleUntil { view.adapter.itemCount == 3 }
    // The view's top is 200 px down the screen, so negative y lies above it yet inside the window.
    val top = 200f
    touch(MotionEvent.ACTION_DOWN, 20f, top)
    touch(MotionEvent.ACTION_MOVE, -60f, top)
    touch(MotionEvent.ACTION_MOVE, -80f, top)
    touch(MotionEvent.ACTION_MOVE, -120f, top)
    touch(MotionEvent.ACTION_UP, -120f, top)

    // At xhdpi 1 dp is 2 px: moves to -80 and -120 read as dy -40 and -60; vy is the change from
    // the previous report, -40 then -20, and end repeats the last move.
    assertEquals(
      listOf(
        "topExternalPanResponderStart" to mapOf("state" to "start", "dy" to 0.0, "vy" to 0.0),
        "topExternalPanResponderMove" to mapOf("state" to "move", "dy" to -40.0, "vy" to -40.0),
        "topExternalPanResponderMove" to mapOf("state" to "move", "dy" to -60.0, "vy" to -20.0),
        "topExternalPanResponderEnd" to mapOf("state" to "end", "dy" to -60.0, "vy" to -20.0),
      ),
      host.events.map { it.first to it.second.toMap() },
    )
  }

  @Test
  fun pullIsNotArmedWhenTheGestureStartsScrolledAwayFromTheTop() {
    (3..40).forEach { host.scan(TestHost.jpeg(folder.root, "$it.jpg", 12, 8), "Camera", 1, it * 1000L) }
    // reload queries MediaStore again and picks up the 38 new rows, for 41 in all.
    view.reload()
    host.idleUntil { view.adapter.itemCount == 41 }
    recycler.scrollBy(0, 200)
    host.idleUntil { recycler.computeVerticalScrollOffset() > 0 }

    touch(MotionEvent.ACTION_DOWN, 10f)
    touch(MotionEvent.ACTION_MOVE, 110f)
    touch(MotionEvent.ACTION_MOVE, 111f)
    // Reaching the top mid-gesture doesn't arm the pull: where the gesture started decides.
    recycler.scrollToPosition(0)
    host.idleUntil { recycler.computeVerticalScrollOffset() == 0 }
    touch(MotionEvent.ACTION_MOVE, 200f)
    assertEquals(listOf<String>(), host.eventNames())
  }

  @Test
  fun spacingSplitsThreePixelsBetweenNeighboursWithoutOuterEdges() {
    (3..4).forEach { host.scan(TestHost.jpeg(folder.root, "$it.jpg", 12, 8), "Camera", 1, it * 1000L) }
    view.reload()
    host.idleUntil { view.adapter.itemCount == 5 && recycler.childCount == 5 }

    val offsets = (0..4).map { Rect().also { rect -> recycler.layoutManager!!.calculateItemDecorationsForChild(cell(it), rect) } }
    // Four columns: neighbours' facing offsets add up to 3 (3 + 0, 2 + 1, 1 + 2), outer edges get
    // 0, and the fifth item, which starts row two, gets top 3.
    assertEquals(listOf(Rect(0, 0, 3, 0), Rect(0, 0, 2, 0), Rect(1, 0, 1, 0), Rect(2, 0, 0, 0), Rect(0, 3, 3, 0)), offsets)
  }

  @Test
  fun cropRatioCentresAThreeByFourRectInTallAndWideImages() {
    fun crop(width: Int, height: Int) = CropRatio.computeCrop(MediaAsset("p", "image/jpeg", 0.0, width, height, 0, 0.0)).toReadableMap() as JavaMap
    // Tall 1200 by 2000 keeps its width and takes 1200 / 0.75 = 1600 height at y (2000 - 1600) / 2
    // = 200; wide 4000 by 3000 keeps its height and is 2250 wide at x 875.
    assertEquals(mapOf("x" to 0, "y" to 200, "width" to 1200, "height" to 1600), crop(1200, 2000))
    assertEquals(mapOf("x" to 875, "y" to 0, "width" to 2250, "height" to 3000), crop(4000, 3000))
  }
}

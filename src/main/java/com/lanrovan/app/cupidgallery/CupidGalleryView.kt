/*
 * Construction inflates the layout and passes one EventEmitter to both the GalleryAdapter and a
 * touch listener on the RecyclerView. It then calls reload(), which queries MediaStore on an IO
 * thread and hands the rows to the adapter on the main thread. setAlbum and setMediaType change
 * the filter and reload again. setSelectedAssetPaths sends paths straight to the adapter. While
 * the view is in a window, a self-reposting Choreographer callback measures and lays out the
 * inflated content on every frame.
 */
package com.lanrovan.app.cupidgallery

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.Choreographer
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import databinding.CupidImagePickerBinding
import events.EventEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Native grid of MediaStore images and videos that reports selections, pull-down and pan gestures
 * to JS as view events.
 */
class CupidGalleryView(context: Context) : FrameLayout(context) {
    // 列数/间距（外部可调整）
    var columnCount: Int = 4
    /**
     * Like columnCount, this is read only once, in init(), to build the GridLayoutManager and the
     * spacing decoration, so later assignments reach neither.
     */
    var cellSpacing: Int = 3

    // 媒体类型
    var mediaType: MediaType = MediaType.ALL
    // 相册过滤
    var album: Album? = null
    /**
     * A null map clears the album filter. Each call starts a new reload coroutine, so every album
     * change queries MediaStore again.
     */
    fun setAlbum(map: ReadableMap?) {
        album = map?.let { Album.fromReadableMap(it) }
        reload()
    }
    /**
     * Any unrecognised string falls back to ALL. Like setAlbum, this reloads the grid.
     */
    fun setMediaType(mediaType: String) {
        this.mediaType = when (mediaType) {
            MediaType.PHOTO.value -> MediaType.PHOTO
            MediaType.VIDEO.value -> MediaType.VIDEO
            else -> MediaType.ALL
        }
        reload()
    }

    /**
     * Assigned in init(). The init block runs init() before reload(), so the reload coroutine
     * finds the adapter set.
     */
    lateinit var adapter: GalleryAdapter

    /**
     * Order matters: init() creates the adapter and frameCallback, and reload() then fills the
     * adapter.
     */
    init {
        init()
        reload()
    }

    /**
     * Inflates with attachToParent false and adds the root by hand. It then builds the event
     * bridge, the adapter, the touch listener, the grid and the frame callback, all sharing the
     * same binding.
     */
    fun init() {
        setBackgroundColor(Color.TRANSPARENT)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val binding = CupidImagePickerBinding.inflate(inflater, this, false)
        addView(binding.root)

        // Each callback turns a gallery event into a named view event. The adapter and the touch
        // listener share this one object, so every event leaves through emitEvent with this view's
        // id.
        val eventEmitter = object : EventEmitter {
            override fun selectAsset(asset: MediaAsset) {
                val params = Arguments.createMap().apply {
                    putMap("asset", asset.toMap())
                }
                emitEvent("topSelectAsset", params)
            }

            override fun externalPanResponderMove(data: PanEventData) {
                emitEvent("topExternalPanResponderMove", data.toMap())
            }

            override fun pullToDown() {
                // The pull-to-down event carries no data, only an empty map.
                val params = Arguments.createMap()
                emitEvent("topPullToDown", params)
            }

            override fun externalPanResponderStart(data: PanEventData) {
                emitEvent("topExternalPanResponderStart", data.toMap())
            }

            override fun externalPanResponderEnd(data: PanEventData) {
                emitEvent("topExternalPanResponderEnd", data.toMap())
            }
        }

        adapter = GalleryAdapter(eventEmitter)
        // The listener keeps the RecyclerView so it can read the scroll offset when a gesture
        // begins.
        val touchListener = PullDownTouchListener(eventEmitter, binding.cupidImagePickerRecyclerView)

        // GridLayoutManager：按列数展示
        val layoutManager = GridLayoutManager(context, columnCount)

        // Grid-specific touch interceptor to support pull-to-down gesture
        // State machine for pull-down detection in grid:
        // - ready: waiting for ACTION_MOVE
        // - active: detecting pull
        // Pull detection is armed only when the grid offset is 0 on the first move

        binding.cupidImagePickerRecyclerView.apply {
            this.layoutManager = layoutManager
            // includeEdge is false, so space appears only between cells and the outer edges get
            // none.
            addItemDecoration(GridSpacingDecoration(columnCount, cellSpacing, false))
            adapter = this@CupidGalleryView.adapter
            // Setting the animator to null means adapter updates are applied without item
            // animations.
            itemAnimator = null
            // When the listener returns true, RecyclerView's own touch handling does not see that
            // event, so the grid stops scrolling while a pan or pull is being consumed.
            setOnTouchListener(touchListener)
        }

        // Re-measure and re-layout the content on every frame while the view is in a window
        frameCallback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                val content = binding.root
                measureAndLayout(content, content.width, content.height)
                // This notifies global-layout listeners on the content's tree after each forced
                // pass.
                content.viewTreeObserver.dispatchOnGlobalLayout()
                // Reposting here keeps the loop running; only removeFrameCallback in
                // onDetachedFromWindow stops it.
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
    }

    /**
     * lateinit because it is assigned inside init(), which the init block runs before the view can
     * be attached.
     */
    private lateinit var frameCallback: Choreographer.FrameCallback

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posting on attach and removing on detach keep the callback's reposting loop bound to the
        // time the view is in a window.
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Choreographer.getInstance().removeFrameCallback(frameCallback)
    }

    /**
     * The context must be a ReactContext, or the cast throws. Events are addressed to JS by this
     * view's id.
     */
    fun emitEvent(eventName: String, eventData: WritableMap) {
        (context as ReactContext).getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(id, eventName, eventData)
    }

    /**
     * Entries without a "path" key are skipped, so [{path:"a"}, {uri:"b"}] sends only ["a"] to the
     * adapter, in array order.
     */
    fun setSelectedAssetPaths(selectedAssets: ReadableArray) {
        val paths = mutableListOf<String>()
        for (i in 0 until selectedAssets.size()) {
            val asset = selectedAssets.getMap(i)
            if (asset.hasKey("path")) {
                paths.add(asset.getString("path") as String)
            }
        }
        adapter.setSelectedAssetPaths(paths)
    }

    /**
     * The album and media type are copied before switching to IO, so one query uses a single
     * filter value. External images, videos or both are queried, as mediaType says, and the
     * highest _ID comes first. A null cursor yields an empty list.
     */
    fun reload() = CoroutineScope(Dispatchers.Main).launch {
        val album = album
        val mediaType = mediaType
        // The MediaStore query and cursor reads run on Dispatchers.IO. The finished list returns
        // to the Main coroutine.
        val assets = withContext(Dispatchers.IO) {
            val assets = mutableListOf<MediaAsset>()

            // The Files table on the external volume holds both images and videos, so one query
            // covers every media type.
            val contentUri = MediaStore.Files.getContentUri("external")
            val projection = arrayOf(
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.ORIENTATION,
                MediaStore.MediaColumns.BUCKET_ID,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns._ID,
            )

            // Build selection and selectionArgs
            val mediaTypes = when (mediaType) {
                MediaType.PHOTO -> arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                MediaType.VIDEO -> arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                MediaType.ALL -> arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
            }
            // For ALL this gives "media_type IN (?, ?)", with the image and video constants as
            // string arguments in the same order.
            var selection: String = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${mediaTypes.joinToString { "?" }})"
            var selectionArgs: Array<String> = mediaTypes.map { it.toString() }.toTypedArray()

            // The bucket argument is appended after the media-type arguments, matching the order
            // of the placeholders.
            if (album != null) {
                selection += " AND ${MediaStore.MediaColumns.BUCKET_ID} = ?"
                selectionArgs += album.albumId
            }

            val cursor = context.contentResolver.query(
                contentUri,
                projection,
                selection,
                selectionArgs,
                MediaStore.MediaColumns._ID + " DESC"
            )

            // A null cursor skips the loop, and the cursor is closed once every row has been read.
            cursor?.let {
                while (it.moveToNext()) {
                    val mimeType = it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE))
                    val path = it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                    val uri = Uri.parse("file://$path").toString()
                    val size = it.getDouble(it.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
                    val orientation = it.getInt(it.getColumnIndexOrThrow(MediaStore.MediaColumns.ORIENTATION))
                    val width = it.getInt(it.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH))
                    val height = it.getInt(it.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT))
                    // Orientation 90 or 270 swaps the sides, so a 4000x3000 row stored at 90
                    // becomes 3000x4000. The raw orientation is still kept in the asset.
                    val (finalWidth, finalHeight) = if (orientation % 180 != 0) {
                        Pair(height, width)
                    } else {
                        Pair(width, height)
                    }
                    val created = it.getDouble(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED))

                    assets.add(MediaAsset(uri, mimeType, size, finalWidth, finalHeight, orientation, created))
                }
                it.close()
            }

            assets
        }

        // Runs on the main thread after the query. The assets are replaced first, so
        // refreshSelection works against the new list.
        adapter.setAssets(assets)
        adapter.refreshSelection()
    }

    /**
     * Each MOVE feeds two trackers. Pull detection compares against the pointer's first position,
     * but only if the grid was at the top when the gesture began. A pan starts once the pointer
     * goes above the view's top edge. Once a pull fires, pan handling stops for the rest of the
     * gesture.
     */
    class PullDownTouchListener(private val eventEmitter: EventEmitter, private val recyclerView: RecyclerView) : View.OnTouchListener {
        private var phase = "ready" // "ready" or "active"
        /**
         * Set only when the grid's scroll offset is 0 at the first MOVE, and cleared once the pull
         * fires or the gesture ends.
         */
        private var armed = false
        private var startPointerY = 0f
        /**
         * True from the pull firing until reset(). It blocks both a second pull and further pan
         * moves in the same gesture.
         */
        private var ended = false

        /**
         * The view's top in screen coordinates when the pan started. 0f means no pan is running.
         */
        private var startY: Float = 0f
        private var lastY: Float = 0f
        private var lastDelta: Float = 0f
        /**
         * True while the pan pointer is above the view, which is what makes onTouch consume the
         * event.
         */
        private var isDragging: Boolean = false

        /**
         * ACTION_DOWN is not handled, so all per-gesture setup happens on the first MOVE.
         */
        override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
            motionEvent ?: return false
            when (motionEvent.action) {
                MotionEvent.ACTION_MOVE -> {
                    detectPull(motionEvent)
                    handleMove(motionEvent)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // reset() clears ended first, so finishGesture never returns early here. A pan
                    // that began before a pull still gets its END event.
                    reset()
                    finishGesture(motionEvent)
                }
            }

            // Returning true consumes the event, so the grid does not scroll while a pan is above
            // the view or after a pull has fired.
            return isDragging || ended
        }

        private fun detectPull(ev: MotionEvent) {
            // Initialize phase on first move event
            if (phase == "ready") {
                // Check if we can start pull detection: grid is scrolled to top
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    armed = true
                    startPointerY = ev.y
                }
                // The phase becomes active even when the grid is not at the top. Arming is
                // therefore decided once per gesture, on its first move, until ACTION_UP or
                // ACTION_CANCEL resets it.
                phase = "active"
            }

            if (phase != "active" || !armed) return

            // Both values are pixel y in view coordinates. With a first MOVE at y 100, the pull
            // fires once y passes 130.
            val dy = ev.y - startPointerY

            // Pull down detection: downward drag triggers pull-to-down
            if (dy > 30 && !ended) {
                ended = true
                eventEmitter.pullToDown()
                // Reset pull detection state
                armed = false
                startPointerY = 0f
            }
        }

        private fun handleMove(ev: MotionEvent) {
            // If pull already triggered, don't process further
            if (ended) return

            // Lazy initialize panResponder: start once the pointer moves above the view
            if (startY == 0f && ev.y < 0) {
                isDragging = true
                startY = ev.rawY - ev.y

                lastY = 0f
                lastDelta = 0f

                // START carries zero distance and velocity. The same event then reaches the block
                // below and sends the first MOVE with real values.
                val data = PanEventData(PanState.START, lastY, lastDelta)
                eventEmitter.externalPanResponderStart(data)
            }

            // Continue with move event if started
            if (startY != 0f) {
                // currentY is the pointer's offset from the view's top. With the top at screen y
                // 200 and rawY 190, it is -10, and velocityY is -10 minus the previous lastY.
                val currentY = ev.rawY - startY

                val velocityY = currentY - lastY

                val data = PanEventData(PanState.MOVE, currentY, velocityY)
                eventEmitter.externalPanResponderMove(data)

                lastY = currentY
                lastDelta = velocityY
                // Moving back into the view stops the events from being consumed, but the pan
                // keeps sending MOVE until the gesture ends.
                isDragging = currentY < 0
            }
        }

        private fun finishGesture(ev: MotionEvent) {
            if (ended) return

            // If we have an active gesture, end it
            if (startY != 0f) {
                // END repeats the last MOVE's distance and velocity, then the fields are cleared
                // so the next gesture can start a new pan.
                val data = PanEventData(PanState.END, lastY, lastDelta)
                eventEmitter.externalPanResponderEnd(data)

                isDragging = false
                startY = 0f
                lastY = 0f
                lastDelta = 0f
            }
        }

        /**
         * Clears only the pull-detection state; finishGesture clears the pan state.
         */
        private fun reset() {
            if (armed) {
                armed = false
                startPointerY = 0f
            }
            phase = "ready"
            ended = false
        }
    }

    private fun measureAndLayout(view: View, width: Int, height: Int) {
        // EXACTLY specs force the view to this size whatever its children request, and layout pins
        // it to the parent's origin.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, width, height)
    }
}

/*
 * Hosts a fixed 3:4 CropImageView and keeps it in step with a CropAsset sent from React Native.
 * setAssetInternal reads the file's bounds, picks a power-of-two sampleSize, loads a bitmap
 * reduced by that factor and restores the saved crop rect and rotation. The asset keeps rects in
 * full-resolution pixels while cropImageView works in bitmap pixels, so sampleSize converts
 * between the two. Loads, overlay moves and commands end in topCropAsset and topChangeResettable
 * events.
 */
package com.lanrovan.app.cupidcrop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.widget.FrameLayout
import com.canhub.cropper.CropImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CupidCropView(context: Context) : FrameLayout(context) {
  /**
   * Factor between full-resolution and loaded-bitmap pixels, recomputed for each asset; 1 means no
   * reduction.
   */
  var sampleSize: Int = 1
  var currentAsset: CropAsset? = null

  var resettable: Boolean = false
  /**
   * Centred 3:4 rect in full-resolution pixels, set on each load; emitResettableChange compares
   * against it, and resetCrop restores it.
   */
  var resetCropRect: Rect? = null
  lateinit var cropImageView: CropImageView

  /**
   * The cast holds because the manager creates the view with a ThemedReactContext; events are
   * keyed by this view's id.
   */
  private fun sendEvent(eventName: String, data: WritableMap) {
    (context as ReactContext)
      .getJSModule(RCTEventEmitter::class.java)
      .receiveEvent(id, eventName, data)
  }

  init {
    initView()
  }

  fun loadAsset(readableMap: ReadableMap) = CoroutineScope(Dispatchers.Main).launch {
    if (!readableMap.hasKey("path")) return@launch
    // The same path is not reloaded, so resending the asset prop with only a new crop rect keeps
    // the current bitmap and crop.
    if (currentAsset?.path == readableMap.getString("path")) return@launch

    setAssetInternal(CropAsset.fromReadableMap(readableMap))
  }

  private fun initView() {
    cropImageView = CropImageView(context).also {
      it.layoutParams = LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT
      )
      // 이 색상은 이미지의 크롭 가능한 영역 밖 배경색을 의미합니다.
      it.setBackgroundColor(Color.BLACK)

      it.setAspectRatio(3, 4)

      // 종횡비가 바뀌는 것을 방지합니다.
      it.setFixedAspectRatio(true)

      // 상시로 프로그레스 바가 동작하는 것을 방지합니다.
      it.isShowProgressBar = false

      it.setOnSetCropOverlayMovedListener { rect ->
        if (rect != null) {
          onCropRectChanged(rect)
        }
      }

      this.addView(it)
    }
  }

  private fun setAssetInternal(asset: CropAsset) {
    // 이전 이미지에 대한 null 값 리셋
    cropImageView.clearImage()

    // 새로운 이미지 할당
    this.currentAsset = asset

    // Only the bounds are decoded here. decodeFile takes a plain path, hence the dropped "file:"
    // prefix, while Glide loads the path as given.
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(asset.path.replace("file:", ""), options)

    // Example: a 6000 by 8000 file gives sampleSize 2, so the bitmap is requested at 3000 by 4000.
    sampleSize =
      SampleSizeCalculator.calculateInSampleSize(options, 2048, 2730)

    val reqHeight: Int =
      options.outHeight / sampleSize
    val reqWidth: Int =
      options.outWidth / sampleSize

    // Swap width and height if orientation is not 0 or 180 (landscape or portrait)
    val (rotatedWidth, rotatedHeight) = if (asset.orientation % 180 != 0) {
      reqHeight to reqWidth
    } else {
      reqWidth to reqHeight
    }

    Glide
      .with(context)
      .asBitmap()
      .load(asset.path)
      .override(rotatedWidth, rotatedHeight)
      .skipMemoryCache(true)
      .diskCacheStrategy(DiskCacheStrategy.NONE)
      .into(object : CustomTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
          // Both being zero means there is no earlier crop, so the whole bitmap becomes the crop
          // rect, in full-resolution pixels like a stored one.
          if (asset.width == 0 && asset.height == 0) {
            // 이전 Cropping 결과가 없을 때
            asset.width = resource.width * sampleSize
            asset.height = resource.height * sampleSize
            asset.cropRect = CropRect(0, 0, asset.width, asset.height)
          }

          // 화면비율 고정 3:4
          val aspectRatio = 0.75

          // 저장된 CropRect 사용하기
          val savedCropRect = asset.cropRect.toRect()
          // The stored rect must be brought down to bitmap pixels before cropImageView uses it.
          scaleDownToBitmap(savedCropRect)

          cropImageView.setImageBitmap(resource)
          cropImageView.cropRect = savedCropRect
          cropImageView.rotatedDegrees = asset.rotate

          // 크롭 뷰 위치 리셋 세팅하기
          val resetCropRect =
            asset.computeCropRect(aspectRatio, asset.orientation)
          // Rects read back through scaleCropRect are multiples of sampleSize, so odd edges here
          // could never equal them in emitResettableChange; for example, left 875 becomes 874.
          if (sampleSize != 1) {
            resetCropRect.top =
              if (resetCropRect.top % 2 != 0) resetCropRect.top - 1 else resetCropRect.top
            resetCropRect.right =
              if (resetCropRect.right % 2 != 0) resetCropRect.right - 1 else resetCropRect.right
            resetCropRect.bottom =
              if (resetCropRect.bottom % 2 != 0) resetCropRect.bottom - 1 else resetCropRect.bottom
            resetCropRect.left =
              if (resetCropRect.left % 2 != 0) resetCropRect.left - 1 else resetCropRect.left
          }
          this@CupidCropView.resetCropRect = resetCropRect

          // Feeds the restored rect through the same path as an overlay move, so React Native
          // receives the asset as loaded, in full-resolution pixels.
          onCropRectChanged(savedCropRect)
          emitResettableChange()
        }

        override fun onLoadCleared(placeholder: Drawable?) {}
      })
  }

  /**
   * Scales a rect in full-resolution pixels down to the sampled bitmap, in place.
   */
  private fun scaleDownToBitmap(rect: Rect) {
    // Integer division truncates: left 875 with sampleSize 2 becomes 437, which scaleCropRect
    // turns back into 874.
    rect.set(rect.left / sampleSize, rect.top / sampleSize, rect.right / sampleSize, rect.bottom / sampleSize)
  }

  fun emitResettableChange() {
    val isRotated = cropImageView.rotatedDegrees != 0
    // This is also true when either rect is null, since only a definite equality counts as
    // uncropped.
    val isCropped = currentAsset?.cropRect?.toRect()?.equals(resetCropRect) != true

    // The flag flips only when the state changes, but the event is sent on every call.
    if (resettable && !isRotated && !isCropped) {
      resettable = false
    } else if (!resettable && (isRotated || isCropped)) {
      resettable = true
    }

    sendEvent("topChangeResettable", Arguments.createMap().apply {
      putBoolean("resettable", resettable)
    })
  }

  /**
   * Clears the rotation, puts the reset rect into the asset (zeros if none was computed) and
   * reloads through setAssetInternal, which bypasses the same-path check in loadAsset.
   */
  fun resetCrop() {
    val asset = this.currentAsset ?: return

    // 회전 각도 초기화하기
    asset.rotate = 0

    // 크롭 뷰 위치 리셋하기
    asset.cropRect = CropRect(
      this.resetCropRect?.left ?: 0,
      this.resetCropRect?.top ?: 0,
      this.resetCropRect?.width() ?: 0,
      this.resetCropRect?.height() ?: 0
    )

    // 이미지 교체
    this.setAssetInternal(asset)
  }

  fun rotateClockwise() {
    val asset = this.currentAsset ?: return

    val rotate = (asset.rotate + 90) % 360
    val aspectRatio = 0.75

    // 회전 전에 초기화 진행
    cropImageView.resetCropRect()

    // 회전 각도 초기화
    cropImageView.rotateImage(rotate)

    asset.rotate = rotate

    // The default rect is fitted to the turned sides in full-resolution pixels, then scaled down
    // for the view.
    val nextCropRect = asset.computeCropRect(aspectRatio, asset.orientation, rotate)
    scaleDownToBitmap(nextCropRect)

    // 크롭 영역 조정
    cropImageView.cropRect = nextCropRect
  }

  fun rotateCounterClockwise() {
    val asset = this.currentAsset ?: return

    // Adding 270 turns back a quarter while keeping the angle non-negative, so 0 becomes 270.
    val rotate = (asset.rotate + 270) % 360
    val aspectRatio = 0.75

    // 회전 전에 초기화 진행
    cropImageView.resetCropRect()

    // 회전 각도 초기화
    cropImageView.rotateImage(rotate)

    asset.rotate = rotate

    val nextCropRect = asset.computeCropRect(aspectRatio, asset.orientation, rotate)
    scaleDownToBitmap(nextCropRect)

    // 크롭 영역 조정
    cropImageView.cropRect = nextCropRect
  }

  fun onCropRectChanged(cropRect: Rect) {
    val asset = currentAsset ?: return
    asset.cropRect = asset.scaleCropRect(cropRect, sampleSize)

    sendEvent("topCropAsset", asset.toCroppedAssetMap())
    emitResettableChange()
  }
}

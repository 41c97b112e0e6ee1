/*
 * Feeds a RecyclerView grid of image thumbnails and reports taps through an EventEmitter.
 * setAssets wraps each MediaAsset in an AssetSelection. setSelectedAssetPaths stores the chosen
 * paths, and refreshSelection gives each item its position in that list, or -1. Binding then shows
 * a 1-based number with the selected indicator, or an empty label with the plain one. A tap sends
 * the bound asset to eventEmitter.selectAsset, first filling in a missing size from the file's
 * EXIF tags.
 */
package com.lanrovan.app.cupidgallery

import android.media.ExifInterface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanrovan.app.R
import databinding.GalleryItemBinding
import events.EventEmitter
import java.io.IOException

class GalleryAdapter(val eventEmitter: EventEmitter): RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {
  inner class ViewHolder(private val binding: GalleryItemBinding): RecyclerView.ViewHolder(binding.root) {
    init {
      // The listener is set once per holder. It reads currentAsset at tap time, so it follows
      // whatever bindAsset stored last.
      binding.root.setOnClickListener { onItemClick(this, this@GalleryAdapter, it) }
    }

    private var currentAsset: AssetSelection? = null

    private fun onItemClick(holder: ViewHolder, adapter: GalleryAdapter, v: View?) {
      // currentAsset is null until the holder is first bound, and a tap before then does nothing.
      val asset = holder.currentAsset
      if (asset != null) {
        val assetWidth = asset.asset.width
        val assetHeight = asset.asset.height

        (if (assetHeight == 0 || assetWidth == 0) {
          // A file that can't be read, e.g. deleted since the scan, reads like one without tags.
          val exif = try { ExifInterface(asset.asset.path.replace("file://", "")) } catch (e: IOException) { null }
          // This branch runs when either MediaStore dimension is 0. A missing tag, or a file that
          // could not be opened, gives -1 for that side.
          val w = exif?.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1) ?: -1
          val h = exif?.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1) ?: -1
          if (w == -1 || h == -1) {
            Log.d("CupidGalleryAdapter", asset.asset.path.replace("file://", ""))
            Log.d("CupidGalleryAdapter", "width: $w, height: $h")
          }
          // A copy carrying the EXIF size is sent, and the stored asset is left unchanged. Values
          // of -1 are logged above and still sent.
          MediaAsset(
            asset.asset.path,
            asset.asset.mimeType,
            asset.asset.fileSize,
            w,
            h,
            asset.asset.orientation,
            asset.asset.timestamp
          )
        } else {
          asset.asset
        }).let { adapter.eventEmitter.selectAsset(it) }
      }
    }

    fun bindAsset(asset: AssetSelection) {
      currentAsset = asset
      // Glide loads the uri string with its memory cache left on.
      Glide.with(binding.root.context)
        .load(asset.asset.uri)
        .skipMemoryCache(false)
        .centerCrop()
        .into(binding.image)

      // An index of -1 means the item's uri is not in selectedPaths.
      if (asset.index == -1) {
        binding.indexLabel.text = ""
        binding.indicator.setBackgroundResource(R.drawable.cupid_gallery_indicator_none)
      } else {
        // For example, index 0 is shown as 1.
        binding.indexLabel.text = (asset.index + 1).toString()
        binding.indicator.setBackgroundResource(R.drawable.cupid_gallery_indicator_selected)
      }
    }
  }

  private var items: Array<AssetSelection> = arrayOf()
  private var selectedPaths: List<String> = listOf()

  init {
    // With stable ids, getItemId must supply an id for each position.
    setHasStableIds(true)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val inflater = LayoutInflater.from(parent.context)
    return ViewHolder(GalleryItemBinding.inflate(inflater, parent, false))
  }

  fun setAssets(assets: List<MediaAsset>) {
    items = assets.map { AssetSelection(it) }.toTypedArray()
    // setAssets does not reapply selectedPaths. Call refreshSelection or setSelectedAssetPaths to
    // mark selections on the new items.
    notifyDataSetChanged()
  }

  fun setSelectedAssetPaths(paths: List<String>) {
    this.selectedPaths = paths
    refreshSelection()
  }

  fun refreshSelection() {
    for (item in items) {
      // Matching compares uri strings exactly. For example, selectedPaths [a, b] gives index 1 to
      // the item whose uri is b and -1 to every item matching neither.
      item.index = selectedPaths.indexOfFirst { path -> item.asset.uri == path }
    }
    notifyDataSetChanged()
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.bindAsset(items[position])
  }

  override fun getItemCount(): Int = items.size

  override fun getItemId(position: Int): Long {
    // The id is the item's hash plus its selection index, which is -1 when the item is not
    // selected.
    return (items[position].hashCode() + items[position].index).toLong()
  }
}

/*
 * Holds one grid cell: the thumbnail, the label with the cell's place in the selection, and the
 * indicator badge, all found when the cell is inflated.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.lanrovan.app.R

/**
 * View binding of layout/gallery_item.xml.
 */
class GalleryItemBinding(
  val root: FrameLayout,
  val image: ImageView,
  val indexLabel: TextView,
  val indicator: View,
) {
  companion object {
    fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): GalleryItemBinding {
      val root = inflater.inflate(R.layout.gallery_item, parent, false) as FrameLayout
      if (attachToParent) parent?.addView(root)
      // requireViewById throws here if the layout lacks any of the three ids, so a missing view
      // fails at inflation.
      return GalleryItemBinding(
        root,
        ViewCompat.requireViewById(root, R.id.image),
        ViewCompat.requireViewById(root, R.id.index_label),
        ViewCompat.requireViewById(root, R.id.indicator),
      )
    }
  }
}

/*
 * Wraps the inflated cupid_image_picker layout and its grid, found once by id, so callers reach
 * the RecyclerView without searching.
 */
package databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanrovan.app.R

/**
 * View binding of layout/cupid_image_picker.xml.
 */
class CupidImagePickerBinding(
  val root: FrameLayout,
  val cupidImagePickerRecyclerView: RecyclerView,
) {
  companion object {
    fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CupidImagePickerBinding {
      // Inflating against the parent but unattached still gives the root the parent's layout
      // params; a null parent leaves nothing to attach.
      val root = inflater.inflate(R.layout.cupid_image_picker, parent, false) as FrameLayout
      if (attachToParent) parent?.addView(root)
      return CupidImagePickerBinding(root, ViewCompat.requireViewById(root, R.id.cupid_image_picker_recycler_view))
    }
  }
}

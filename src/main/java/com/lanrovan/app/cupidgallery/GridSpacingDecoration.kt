/*
 * Gives each grid cell left and right insets based on its column, so the gaps between neighbours
 * are equal. Top spacing separates the rows. It assumes each item fills one column and that layout
 * positions run row by row. Integer division makes the per-cell insets uneven, but each gap
 * between neighbours still sums to spacing.
 */
package com.lanrovan.app.cupidgallery

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildLayoutPosition(view)
        val column = position % spanCount

        if (includeEdge) {
            // 包含边缘时，所有方向都有间距
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (position < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        } else {
            // 不包含边缘时，只在内部有间距
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (position >= spanCount) {
                outRect.top = spacing
            }
        }
    }
}

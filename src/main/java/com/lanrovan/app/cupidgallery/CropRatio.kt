/*
 * Finds the largest rectangle with a width-to-height ratio of 0.75 that fits inside an asset's
 * stored size and centres it. The result is a CropRect holding the x and y offset, then the width
 * and height.
 */
package com.lanrovan.app.cupidgallery

/**
 * CropRatio.kt
 *
 * 按固定宽高比（ratio = 宽 / 高）进行中心裁剪
 */
class CropRatio {
    companion object {
        val ratio: Double = 0.75

        /** 裁剪（中心裁剪） */
        fun computeCrop(asset: MediaAsset): CropRect {
            var x = 0
            var y = 0
            var w = asset.width
            var h = asset.height

            // 根据目标宽高比重新计算可裁剪的最大区域
            val fittedHeight = (w / ratio).toInt()
            // For a 600x1000 asset, fittedHeight is 800, so y is 100 and h is 800. For a 1000x1000
            // asset, fittedHeight is 1333, so the else branch gives a width of 750 and x of 125.
            if (fittedHeight <= h) {
                // 图片高度过高，裁剪上下
                y = (h - fittedHeight) / 2
                h = fittedHeight
            } else {
                // 图片宽度过宽，裁剪左右
                val fittedWidth = (h * ratio).toInt()
                x = (w - fittedWidth) / 2
                w = fittedWidth
            }

            return CropRect(x, y, w, h)
        }
    }
}

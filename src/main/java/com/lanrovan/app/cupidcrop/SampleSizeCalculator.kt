package com.lanrovan.app.cupidcrop

import android.graphics.BitmapFactory

class SampleSizeCalculator {
  companion object {
    /**
     * Doubles while both halved sizes still reach the request, e.g. 6000x8000 against 2048x2730
     * gives 2. A failed bounds decode leaves -1 sizes, so 1 is returned.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
      // Raw height and width of image
      val height = options.outHeight
      val width = options.outWidth
      var inSampleSize = 1
      if (height > reqHeight || width > reqWidth) {

        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
          inSampleSize *= 2
        }
      }
      return inSampleSize
    }
  }
}

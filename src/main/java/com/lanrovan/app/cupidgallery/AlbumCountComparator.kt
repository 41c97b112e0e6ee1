/*
 * Orders albums by image count, largest first.
 */
package com.lanrovan.app.cupidgallery

class AlbumCountComparator: Comparator<Album> {
  override fun compare(left: Album, right: Album): Int {
    // The arguments are swapped to sort in descending order. For example, counts 3 and 7 sort as
    // 7, then 3.
    return compareValues(right.count, left.count)
  }
}

/*
 * Checks getAlbums over scanned rows: one album per bucket, ordered by count, titled by bucket
 * name or "unknown" when it is null, with its newest image as cover.
 */
package com.lanrovan.app.cupidgallery

import com.lanrovan.app.TestHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CupidGalleryModuleTest {
  @get:Rule val folder = TemporaryFolder()

  @Test
  fun getAlbumsResolvesOneAlbumPerBucketLargestFirst() {
    val host = TestHost()
    val files = (1..6).map { TestHost.jpeg(folder.root, "$it.jpg", 30, 40) }
    host.scan(files[0], "Camera", 1, 100)
    host.scan(files[1], "Screenshots", 2, 200)
    host.scan(files[2], "Camera", 1, 300)
    host.scan(files[3], null, 3, 400)
    host.scan(files[4], "Camera", 1, 500)
    host.scan(files[5], "Screenshots", 2, 600)

    val albums = host.albums()

    assertEquals(3, albums.size())
    val summary = (0 until 3).map {
      val album = albums.getMap(it)
      Triple(album.getString("title"), album.getInt("count"), album.getMap("asset")!!.getString("path"))
    }
    // Screenshots holds the newest image of all, date 600, yet follows Camera's three, so order
    // goes by count; each cover is its bucket's latest date_added.
    assertEquals(
      listOf(
        Triple("Camera", 3, "file://${files[4].path}"),
        Triple("Screenshots", 2, "file://${files[5].path}"),
        Triple("unknown", 1, "file://${files[3].path}"),
      ),
      summary,
    )
    // The album id is the bucket id as a string.
    assertEquals("1", albums.getMap(0).getString("id"))
  }

  @Test
  fun getAlbumsResolvesAnEmptyArrayWithoutImages() {
    assertEquals(0, TestHost().albums().size())
  }
}

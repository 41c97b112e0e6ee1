/*
 * Pairs each media filter with the string setMediaType matches against.
 */
package com.lanrovan.app.cupidgallery

enum class MediaType(val value: String) {
    ALL("all"),
    PHOTO("photo"),
    VIDEO("video")
}

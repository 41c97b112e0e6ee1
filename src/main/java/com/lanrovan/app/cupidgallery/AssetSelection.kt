/*
 * Pairs a media asset with a mutable index that starts at -1.
 */
package com.lanrovan.app.cupidgallery

class AssetSelection(val asset: MediaAsset) {
    var index: Int = -1
}

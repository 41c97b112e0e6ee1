/*
 * Turns a pan state, a pixel distance and a pixel velocity into a WritableMap with keys state, dy
 * and vy. Both numbers are converted to dp using the system display density.
 */
package com.lanrovan.app.cupidgallery

import android.content.res.Resources
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class PanEventData(private var state: PanState, private var distance: Float, private var velocity: Float) {
    fun toMap(): WritableMap = Arguments.createMap().apply {
        putString("state", state.value)
        putDouble("dy", toDp(distance))
        putDouble("vy", toDp(velocity))
    }

    companion object {
        fun toDp(px: Float): Double {
            val system = Resources.getSystem()
            // At a density of 2.75, 55 px becomes 20.0 dp.
            return if (system != null) (px / system.displayMetrics.density).toDouble() else 0.0
        }
    }
}

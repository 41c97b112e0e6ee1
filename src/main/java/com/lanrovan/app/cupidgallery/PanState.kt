/*
 * Names the three pan phases; value is what PanEventData sends as state.
 */
package com.lanrovan.app.cupidgallery

enum class PanState(val value: String) {
    START("start"),
    MOVE("move"),
    END("end")
}

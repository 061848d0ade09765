/*
 * Maps a two-finger pinch onto camera zoom. Each gesture step multiplies the camera's current zoom
 * by that step's factor, stores the result in pinchStart, then passes it to zoomTo.
 */
package com.talvevex.n5cam

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Two-finger pinch cam zoom. */
suspend fun PointerInputScope.detectPinchZoom(cam: CameraController, pinchStart: MutableState<Float>) {
    detectTransformGestures { _, _, zoom, _ ->
        pinchStart.value = cam.currentZoom * zoom
        cam.zoomTo(pinchStart.value)
    }
}

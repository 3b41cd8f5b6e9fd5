/*
 * Turns horizontal drags into an offset for the actions page, held in shared Compose state. A drag
 * start marks dragging and resets the offset to minus the screen width. Each move adds its delta
 * within that range. End and cancel both hand the final state to settleActionsPage.
 */
package com.valdemex.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ActionsPageDragHandler(
    private val screenWidthPx: Float,
    private val actionsPageDragging: MutableState<Boolean>,
    private val actionsPageOffsetPx: MutableState<Float>,
    private val currentScreen: MutableState<AppScreen>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With a 1080 px screen, a drag starting at -1080 that moves +300 gives -780, and a
        // further -500 clamps to -1080. Consuming each change keeps parent gesture handlers from
        // also acting on it.
        detectHorizontalDragGestures(
            onDragStart = {
                actionsPageDragging.value = true
                actionsPageOffsetPx.value = -screenWidthPx
            },
            onDragEnd = {
                settleActionsPage(
                    screenWidthPx,
                    currentScreen,
                    actionsPageOffsetPx,
                    actionsPageDragging
                )
            },
            onDragCancel = {
                settleActionsPage(
                    screenWidthPx,
                    currentScreen,
                    actionsPageOffsetPx,
                    actionsPageDragging
                )
            },
            onHorizontalDrag = { change, dragAmount ->
                actionsPageOffsetPx.value = (actionsPageOffsetPx.value + dragAmount).coerceIn(
                    -screenWidthPx,
                    0f
                )
                change.consume()
            }
        )
    }
}

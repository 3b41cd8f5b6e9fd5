/*
 * Effect result whose dispose does nothing, for effects that need no cleanup.
 */
package com.valdemex.app

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}

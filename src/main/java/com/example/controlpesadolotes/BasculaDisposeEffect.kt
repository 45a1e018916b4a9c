package com.example.controlpesadolotes

import androidx.compose.runtime.DisposableEffectResult

/** Detiene la báscula y la sirena al desecharse el efecto. */
class BasculaDisposeEffect(
    private val basculaManager: BasculaManager
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition: stops the scale first, then the siren.
     */
    override fun dispose() {
        basculaManager.detener()
        AlarmaAudio.detenerSirena()
    }
}

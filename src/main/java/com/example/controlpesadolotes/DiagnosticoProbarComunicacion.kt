/*
 * Runs the scale communication test on the IO dispatcher, stores its text result in the diagnostic
 * log, then clears the in-progress flag.
 */
package com.example.controlpesadolotes

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun diagnosticoProbarComunicacion(
    context: Context,
    cfg: PesadoConfig,
    logDiagnostico: MutableState<String>,
    probando: MutableState<Boolean>
) {
    val resultado = withContext(Dispatchers.IO) {
        probarComunicacionBascula(context, cfg, 3)
    }
    logDiagnostico.value = resultado
    probando.value = false
}

/*
 * Tests the database connection on the IO dispatcher, logs the second element of the returned
 * pair, then clears the in-progress flag.
 */
package com.example.controlpesadolotes

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun diagnosticoProbarConexion(
    cfg: PesadoConfig,
    logDiagnostico: MutableState<String>,
    probando: MutableState<Boolean>
) {
    val resultado = withContext(Dispatchers.IO) {
        PesadoDB.probarConexion(cfg)
    }
    logDiagnostico.value = resultado.second
    probando.value = false
}

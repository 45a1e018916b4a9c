/*
 * Closes a lot in the database, then returns the screen to its idle state. cerrarLote runs on the
 * IO dispatcher. On success, a message chosen by the returned count is shown, the lot fields are
 * cleared, the lots panel reappears and the pending list reloads. On failure only the error
 * message is set and the active lot stays as it was.
 */
package com.example.controlpesadolotes

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun finalizarLoteCoroutine(
    idCerrar: Int,
    config: MutableState<PesadoConfig>,
    codCerrar: String,
    dialogoMensaje: MutableState<String?>,
    loteActivo: MutableState<Boolean>,
    idStock: MutableIntState,
    idLote: MutableIntState,
    idArticulo: MutableIntState,
    codigoLote: MutableState<String>,
    nombreArticulo: MutableState<String>,
    formatoLote: MutableState<String>,
    pesoTeoricoKg: MutableDoubleState,
    pesoArticuloRaw: MutableDoubleState,
    unidadesTeoricas: MutableIntState,
    pesadasOK: MutableIntState,
    rechazadas: MutableIntState,
    textoUltima: MutableState<String>,
    estadoSemaforo: MutableState<EstadoSemaforo>,
    textoEstado: MutableState<String>,
    detalleEstado: MutableState<String>,
    mostrarPanelLotes: MutableState<Boolean>,
    scope: CoroutineScope,
    cargandoBD: MutableState<Boolean>,
    lotes: MutableState<List<LotePendiente>>,
    statusDB: MutableState<String>,
    statusDBOk: MutableState<Boolean>,
    alarmaActiva: MutableState<Boolean>,
    pesoNetoKg: MutableDoubleState,
    armado: MutableState<Boolean>
) {
    // runCatching also catches CancellationException, which is why onFailure rethrows it.
    // Exceptions thrown inside onSuccess are not caught here.
    runCatching {
        withContext(Dispatchers.IO) {
            cerrarLote(config, idCerrar)
        }
    }.onSuccess { cantidadReal ->
        if (cantidadReal < 0) {
            // Any negative count is read as the lot being closed elsewhere. For example, -1 gives
            // this text, while 0 takes the normal branch with "0 unidades".
            dialogoMensaje.value = "Este lote ya ha sido finalizado desde otro puesto."
        } else {
            dialogoMensaje.value =
                "Lote $codCerrar finalizado. Cantidad producida registrada: $cantidadReal unidades."
        }

        // Both success branches reach this point, so an already-closed lot is cleared from the
        // screen too.
        limpiarLote(
            loteActivo = loteActivo,
            idStock = idStock,
            idLote = idLote,
            idArticulo = idArticulo,
            codigoLote = codigoLote,
            nombreArticulo = nombreArticulo,
            formatoLote = formatoLote,
            pesoTeoricoKg = pesoTeoricoKg,
            pesoArticuloRaw = pesoArticuloRaw,
            unidadesTeoricas = unidadesTeoricas,
            pesadasOK = pesadasOK,
            rechazadas = rechazadas,
            textoUltima = textoUltima,
            estadoSemaforo = estadoSemaforo,
            textoEstado = textoEstado,
            detalleEstado = detalleEstado
        )

        mostrarPanelLotes.value = true

        // Takes config.value freshly and the literal flags false and true.
        refrescarLotes(
            scope, config, cargandoBD, lotes, statusDB, statusDBOk, loteActivo, idStock, idLote,
            idArticulo, codigoLote, nombreArticulo, formatoLote, pesoTeoricoKg, pesoArticuloRaw,
            unidadesTeoricas, pesadasOK, rechazadas, textoUltima, estadoSemaforo, textoEstado,
            detalleEstado, alarmaActiva, mostrarPanelLotes, pesoNetoKg, armado, dialogoMensaje,
            config.value, false, true
        )
    }.onFailure { e ->
        if (e is CancellationException) throw e
        // No state is reset here. A null message prints as "null".
        dialogoMensaje.value = "Error al finalizar el lote: ${e.message}"
    }
}

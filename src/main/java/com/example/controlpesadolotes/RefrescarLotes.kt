/*
 * Loads the pending batches through cargarLotes on the IO dispatcher and writes the outcome into
 * the Compose state holders it is handed. On success it stores the list and a status line, then
 * takes one of three paths. An empty list goes to limpiarLote, autoActivar hands a chosen batch to
 * activarLote, and otherwise the batch already held in idStockState is synced or dropped. On
 * failure it marks the database status as failed and sets a dialog message.
 */
package com.example.controlpesadolotes

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reloads the pending batches from the database in a background coroutine and then updates the UI state.
fun refrescarLotes(
    scope: CoroutineScope,
    configState: MutableState<PesadoConfig>,
    cargandoBDState: MutableState<Boolean>,
    lotesState: MutableState<List<LotePendiente>>,
    statusDBState: MutableState<String>,
    statusDBOkState: MutableState<Boolean>,
    loteActivoState: MutableState<Boolean>,
    idStockState: MutableIntState,
    idLoteState: MutableIntState,
    idArticuloState: MutableIntState,
    codigoLoteState: MutableState<String>,
    nombreArticuloState: MutableState<String>,
    formatoLoteState: MutableState<String>,
    pesoTeoricoKgState: MutableDoubleState,
    pesoArticuloRawState: MutableDoubleState,
    unidadesTeoricasState: MutableIntState,
    pesadasOKState: MutableIntState,
    rechazadasState: MutableIntState,
    textoUltimaState: MutableState<String>,
    estadoSemaforoState: MutableState<EstadoSemaforo>,
    textoEstadoState: MutableState<String>,
    detalleEstadoState: MutableState<String>,
    alarmaActivaState: MutableState<Boolean>,
    mostrarPanelLotesState: MutableState<Boolean>,
    pesoNetoKgState: MutableDoubleState,
    armadoState: MutableState<Boolean>,
    dialogoMensajeState: MutableState<String?>,
    cfg: PesadoConfig,
    autoActivar: Boolean,
    abrirListaSiVacio: Boolean
) {
    // Set before the coroutine is launched, so the loading flag is already up when this call
    // returns; both the success and failure branches lower it again.
    cargandoBDState.value = true
    scope.launch {
        runCatching {
            // cargarLotes runs on the IO dispatcher, and any exception it throws is caught here and
            // routed to onFailure; only a cancellation goes on out of the coroutine.
            withContext(Dispatchers.IO) { cargarLotes(cfg) }
        }.onSuccess { lista ->
            cargandoBDState.value = false
            lotesState.value = lista
            // The status text comes from cfg, the same value used for the load, not from
            // configState.
            statusDBState.value = "BD: ${cfg.dbDatabase} @ ${cfg.dbServer}"
            statusDBOkState.value = true

            // An empty list clears the held batch and returns at once, so neither autoActivar nor
            // abrirListaSiVacio is acted on.
            if (lista.isEmpty()) {
                limpiarLote(
                    loteActivoState,
                    idStockState,
                    idLoteState,
                    idArticuloState,
                    codigoLoteState,
                    nombreArticuloState,
                    formatoLoteState,
                    pesoTeoricoKgState,
                    pesoArticuloRawState,
                    unidadesTeoricasState,
                    pesadasOKState,
                    rechazadasState,
                    textoUltimaState,
                    estadoSemaforoState,
                    textoEstadoState,
                    detalleEstadoState
                )
                return@onSuccess
            }

            if (autoActivar) {
                // Keeps the held batch if it is still pending, otherwise falls back to the first
                // one. With idStockState at 7 and batches 3 and 7 loaded, batch 7 is chosen; with
                // 9 held, batch 3 is. The list is non-empty here, so first() cannot throw.
                val seleccionado = lista.firstOrNull { it.idStockEnvasado == idStockState.intValue } ?: lista.first()
                activarLote(
                    scope,
                    configState,
                    alarmaActivaState,
                    idStockState,
                    idLoteState,
                    idArticuloState,
                    codigoLoteState,
                    nombreArticuloState,
                    formatoLoteState,
                    pesoArticuloRawState,
                    unidadesTeoricasState,
                    textoUltimaState,
                    loteActivoState,
                    pesoTeoricoKgState,
                    pesadasOKState,
                    rechazadasState,
                    estadoSemaforoState,
                    textoEstadoState,
                    detalleEstadoState,
                    mostrarPanelLotesState,
                    pesoNetoKgState,
                    armadoState,
                    seleccionado,
                    cfg,
                    true
                )
            } else if (idStockState.intValue != 0) {
                // A nonzero idStockState counts as a held batch, so it is looked up again in the
                // fresh list.
                val actualizado = lista.firstOrNull { it.idStockEnvasado == idStockState.intValue }
                if (actualizado == null) {
                    limpiarLote(
                        loteActivoState,
                        idStockState,
                        idLoteState,
                        idArticuloState,
                        codigoLoteState,
                        nombreArticuloState,
                        formatoLoteState,
                        pesoTeoricoKgState,
                        pesoArticuloRawState,
                        unidadesTeoricasState,
                        pesadasOKState,
                        rechazadasState,
                        textoUltimaState,
                        estadoSemaforoState,
                        textoEstadoState,
                        detalleEstadoState
                    )
                    // The held batch is no longer pending, so it is cleared and, if the caller
                    // asked, the batch list is shown for a new choice.
                    if (abrirListaSiVacio) mostrarPanelLotesState.value = true
                } else {
                    // Only these two counters are refreshed from the new data; the rest of the
                    // held batch state is left untouched.
                    unidadesTeoricasState.intValue = actualizado.cantidadProducida
                    pesadasOKState.intValue = actualizado.pesadasOk
                }
            } else if (abrirListaSiVacio) {
                // No batch is held and none is auto-activated, so the list panel opens only on the
                // caller's request.
                mostrarPanelLotesState.value = true
            }
        }.onFailure { e ->
            // A cancelled scope (the screen left) is no connection error: it goes on as a
            // cancellation.
            if (e is CancellationException) throw e
            // lotesState is not touched here, so the previously loaded list stays in place beside
            // the error status.
            cargandoBDState.value = false
            statusDBState.value = "BD: ERROR DE CONEXIÓN"
            statusDBOkState.value = false
            // If e.message is null, the string template writes the text null into the dialog.
            dialogoMensajeState.value =
                "No se pudo conectar con la base de datos:\n" +
                    "${e.message}\n\n" +
                    "Revise la configuración de conexión en CONFIG. BÁSCULA y pulse REFRESCAR."
        }
    }
}

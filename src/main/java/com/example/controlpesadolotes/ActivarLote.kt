package com.example.controlpesadolotes

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Activating a pending lot: loads the lot's values into the screen state, sets the
// status panel, and refreshes the lot's counts in the background.
internal fun activarLote(
    scope: CoroutineScope,
    config: MutableState<PesadoConfig>,
    alarmaActiva: MutableState<Boolean>,
    idStock: MutableIntState, idLote: MutableIntState, idArticulo: MutableIntState, codigoLote: MutableState<String>, nombreArticulo: MutableState<String>, formatoLote: MutableState<String>, pesoArticuloRaw: MutableDoubleState, unidadesTeoricas: MutableIntState,
    textoUltima: MutableState<String>, loteActivo: MutableState<Boolean>, pesoTeoricoKg: MutableDoubleState, pesadasOK: MutableIntState, rechazadas: MutableIntState,
    estadoSemaforo: MutableState<EstadoSemaforo>, textoEstado: MutableState<String>, detalleEstado: MutableState<String>, mostrarPanelLotes: MutableState<Boolean>, pesoNetoKg: MutableDoubleState, armado: MutableState<Boolean>,
    lote: LotePendiente,
    cfg: PesadoConfig,
    ocultarLista: Boolean
) {
    // No cambiar de lote con la alarma activa.
    if (alarmaActiva.value) return

    // Sin peso teórico el lote queda cargado pero inactivo: el operador
    // debe asignar el peso del artículo en gestión antes de pesar.
    val pKg = pesoArticuloEnKg(lote.pesoTeoricoRaw, cfg)

    // Metadatos para mostrar en pantalla
    idStock.intValue = lote.idStockEnvasado
    idLote.intValue = lote.idLote
    idArticulo.intValue = lote.idArticulo
    codigoLote.value = lote.codigoAntiguo
    nombreArticulo.value = lote.articulo
    formatoLote.value = lote.formato
    pesoArticuloRaw.doubleValue = lote.pesoTeoricoRaw
    unidadesTeoricas.intValue = lote.cantidadProducida
    // Clears the last weighing text so the previous lot's result isn't shown.
    textoUltima.value = ""

    // The metadata above is already set, so the screen still names the lot that lacks a weight.
    // The counters are zeroed so the previous lot's figures don't show.
    if (pKg <= 0.0) {
        loteActivo.value = false
        pesoTeoricoKg.doubleValue = 0.0
        pesadasOK.intValue = 0
        rechazadas.intValue = 0
        estadoSemaforo.value = EstadoSemaforo.AVISO
        textoEstado.value = "ARTÍCULO SIN PESO"
        detalleEstado.value = "Asigne el peso del artículo en GESTION antes de pesar este lote"
        return
    }

    pesoTeoricoKg.doubleValue = pKg
    pesadasOK.intValue = lote.pesadasOk
    // The row holds no rejected count: it starts at 0 until the count below arrives, so the
    // previous lot's rejections never show as this lot's.
    rechazadas.intValue = 0
    loteActivo.value = true
    if (ocultarLista) mostrarPanelLotes.value = false

    // Arranca armado solo si el plato está vacío (peso neto bajo el umbral de cero).
    armado.value = (pesoNetoKg.doubleValue * 1000.0) < cfg.umbralCeroGr

    // Example: with umbralCeroGr at 5, a net 0.003 kg is 3 g and arms the lot, while 0.010 kg is
    // 10 g and asks to empty the plate.
    if (armado.value) {
        estadoSemaforo.value = EstadoSemaforo.ESPERA
        textoEstado.value = "COLOQUE EL ARTÍCULO"
        detalleEstado.value = "Lote cargado. Esperando peso estable..."
    } else {
        estadoSemaforo.value = EstadoSemaforo.AVISO
        textoEstado.value = "VACÍE EL PLATO"
        detalleEstado.value = "Retire el artículo de la báscula para empezar"
    }

    // Counts are recomputed off the main thread. If contarPesadasLote throws, runCatching absorbs
    // it and the counts stay as set above.
    scope.launch {
        val result = runCatching {
            withContext(Dispatchers.IO) { contarPesadasLote(cfg, lote) }
        }
        // Si entretanto se activó otro lote, se descarta el resultado
        // para no pisar su estado.
        if (result.isSuccess && idStock.intValue == lote.idStockEnvasado) {
            // getOrThrow cannot throw here because isSuccess was already checked.
            val (okc, rechc) = result.getOrThrow()
            pesadasOK.intValue = okc
            rechazadas.intValue = rechc
        }
    }
}

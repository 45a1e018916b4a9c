/*
 * A second copy of the lot-activation handler, with the same fields and the same forwarding to
 * activarLote. It is declared private, so only code in this file can construct it. Building it
 * captures the lot and the shared holders, and each call triggers activation through them. It
 * holds nothing beyond those references.
 */
package com.example.controlpesadolotes

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Kotlin's private on a top-level class limits visibility to this file. Otherwise this behaves
 * exactly like ActivarLoteHandler, since both pass the same arguments in the same order.
 */
private class ActivarLoteHandler2(
    private val item: LotePendiente,
    private val config: MutableState<PesadoConfig>,
    private val scope: CoroutineScope,
    private val alarmaActiva: MutableState<Boolean>,
    private val idStock: MutableIntState,
    private val idLote: MutableIntState,
    private val idArticulo: MutableIntState,
    private val codigoLote: MutableState<String>,
    private val nombreArticulo: MutableState<String>,
    private val formatoLote: MutableState<String>,
    private val pesoArticuloRaw: MutableDoubleState,
    private val unidadesTeoricas: MutableIntState,
    private val textoUltima: MutableState<String>,
    private val loteActivo: MutableState<Boolean>,
    private val pesoTeoricoKg: MutableDoubleState,
    private val pesadasOK: MutableIntState,
    private val rechazadas: MutableIntState,
    private val estadoSemaforo: MutableState<EstadoSemaforo>,
    private val textoEstado: MutableState<String>,
    private val detalleEstado: MutableState<String>,
    private val mostrarPanelLotes: MutableState<Boolean>,
    private val pesoNetoKg: MutableDoubleState,
    private val armado: MutableState<Boolean>
) : () -> Unit {
    /**
     * Because the holders are references, activarLote's writes show up in the caller's state once
     * this call returns.
     */
    override fun invoke() {
        // config.value is read at call time, not when the handler is built. ocultarLista is always
        // true on this path, so the lots panel is hidden.
        activarLote(
            scope, config, alarmaActiva, idStock, idLote, idArticulo, codigoLote,
            nombreArticulo, formatoLote, pesoArticuloRaw, unidadesTeoricas, textoUltima,
            loteActivo, pesoTeoricoKg, pesadasOK, rechazadas, estadoSemaforo,
            textoEstado, detalleEstado, mostrarPanelLotes, pesoNetoKg, armado,
            item, config.value, ocultarLista = true
        )
    }
}

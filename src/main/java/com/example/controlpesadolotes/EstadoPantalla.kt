/*
 * Wraps each piece of the weighing screen's Compose state in its own read and write pair, so
 * callers pass a state holder to a function tied to one field instead of touching it directly.
 * Object, string and flag fields use MutableState and its value property. Ids and counters use
 * MutableIntState, and weights use MutableDoubleState, through intValue and doubleValue, which
 * avoid boxing. Each write goes into the Compose snapshot, so composables reading that state
 * recompose. pesoArticuloEnKg brings the article weight to kilograms, and limpiarLote uses the
 * write helpers to return every lot field to its no-lot value.
 */
package com.example.controlpesadolotes

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// ============================================================================
// AUXILIARES PARA MANEJO DE ESTADOS ESTABLES
// ============================================================================

internal fun readConfig(state: MutableState<PesadoConfig>): PesadoConfig = state.value

/**
 * The configuration is swapped as one whole value, and readers are notified only when a new
 * PesadoConfig is written here, so changing a setting means building and writing a new object.
 */
internal fun writeConfig(state: MutableState<PesadoConfig>, value: PesadoConfig) {
    state.value = value
}

internal fun readLotes(state: MutableState<List<LotePendiente>>): List<LotePendiente> = state.value

/**
 * The lot list is replaced as a whole, because the state tracks the reference it holds; a
 * different list must be written for readers to see new lots.
 */
internal fun writeLotes(state: MutableState<List<LotePendiente>>, value: List<LotePendiente>) {
    state.value = value
}

internal fun readCargandoBD(state: MutableState<Boolean>): Boolean = state.value

internal fun writeCargandoBD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The database status text and its ok flag are two separate states, so a caller changing the
 * status writes both, and nothing here keeps them in step.
 */
internal fun readStatusDB(state: MutableState<String>): String = state.value

internal fun writeStatusDB(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readStatusDBOk(state: MutableState<Boolean>): Boolean = state.value

internal fun writeStatusDBOk(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The communication status follows the same pattern: text and ok flag are written separately by
 * the caller.
 */
internal fun readStatusCom(state: MutableState<String>): String = state.value

internal fun writeStatusCom(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readStatusComOk(state: MutableState<Boolean>): Boolean = state.value

internal fun writeStatusComOk(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readMostrarPanelLotes(state: MutableState<Boolean>): Boolean = state.value

internal fun writeMostrarPanelLotes(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLoteActivo(state: MutableState<Boolean>): Boolean = state.value

internal fun writeLoteActivo(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Ids live in MutableIntState; limpiarLote sets all three to 0, so 0 is the value they hold when
 * no lot is loaded.
 */
internal fun readIdStock(state: MutableIntState): Int = state.intValue

internal fun writeIdStock(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readIdLote(state: MutableIntState): Int = state.intValue

internal fun writeIdLote(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readIdArticulo(state: MutableIntState): Int = state.intValue

internal fun writeIdArticulo(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readCodigoLote(state: MutableState<String>): String = state.value

internal fun writeCodigoLote(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readNombreArticulo(state: MutableState<String>): String = state.value

internal fun writeNombreArticulo(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readFormatoLote(state: MutableState<String>): String = state.value

internal fun writeFormatoLote(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readPesoTeoricoKg(state: MutableDoubleState): Double = state.doubleValue

internal fun writePesoTeoricoKg(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

/**
 * Holds the article weight in whatever unit cfg.unidadArticulo names; pesoArticuloEnKg divides by
 * 1000 only for GRAMOS, so 250.0 becomes 0.25, while any other unit passes through unchanged.
 */
internal fun readPesoArticuloRaw(state: MutableDoubleState): Double = state.doubleValue

internal fun writePesoArticuloRaw(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

internal fun readUnidadesTeoricas(state: MutableIntState): Int = state.intValue

internal fun writeUnidadesTeoricas(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * The accepted and rejected counters are independent states, and these helpers store any Int they
 * are given without checks.
 */
internal fun readPesadasOK(state: MutableIntState): Int = state.intValue

internal fun writePesadasOK(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readRechazadas(state: MutableIntState): Int = state.intValue

internal fun writeRechazadas(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readPesoNetoKg(state: MutableDoubleState): Double = state.doubleValue

internal fun writePesoNetoKg(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

internal fun readPesoBrutoKg(state: MutableDoubleState): Double = state.doubleValue

internal fun writePesoBrutoKg(state: MutableDoubleState, value: Double) {
    state.doubleValue = value
}

internal fun readPesoEstable(state: MutableState<Boolean>): Boolean = state.value

internal fun writePesoEstable(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readArmado(state: MutableState<Boolean>): Boolean = state.value

internal fun writeArmado(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * limpiarLote resets this to EstadoSemaforo.ESPERA, together with textoEstado and detalleEstado,
 * so all three should be read as one status.
 */
internal fun readEstadoSemaforo(state: MutableState<EstadoSemaforo>): EstadoSemaforo = state.value

internal fun writeEstadoSemaforo(state: MutableState<EstadoSemaforo>, value: EstadoSemaforo) {
    state.value = value
}

internal fun readTextoEstado(state: MutableState<String>): String = state.value

internal fun writeTextoEstado(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readDetalleEstado(state: MutableState<String>): String = state.value

internal fun writeDetalleEstado(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readTextoUltima(state: MutableState<String>): String = state.value

internal fun writeTextoUltima(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The alarm flag and its text are separate states, so showing or clearing an alarm needs a write
 * to each.
 */
internal fun readAlarmaActiva(state: MutableState<Boolean>): Boolean = state.value

internal fun writeAlarmaActiva(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readTextoAlarma(state: MutableState<String>): String = state.value

internal fun writeTextoAlarma(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readParpadeoAlarma(state: MutableState<Boolean>): Boolean = state.value

internal fun writeParpadeoAlarma(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Each dialog flag is an independent Boolean; writing one leaves the others as they were.
 */
internal fun readPedirPassword(state: MutableState<Boolean>): Boolean = state.value

internal fun writePedirPassword(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readMostrarConfig(state: MutableState<Boolean>): Boolean = state.value

internal fun writeMostrarConfig(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readConfirmarFinalizar(state: MutableState<Boolean>): Boolean = state.value

internal fun writeConfirmarFinalizar(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readConfirmarSalir(state: MutableState<Boolean>): Boolean = state.value

internal fun writeConfirmarSalir(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readDialogoMensaje(state: MutableState<String>): String = state.value

internal fun writeDialogoMensaje(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readSimTexto(state: MutableState<String>): String = state.value

internal fun writeSimTexto(state: MutableState<String>, value: String) {
    state.value = value
}

// Converts the article weight to kilograms when it is configured in grams.
internal fun pesoArticuloEnKg(raw: Double, cfg: PesadoConfig) =
    if (cfg.unidadArticulo == UnidadPeso.GRAMOS) raw / 1000.0 else raw

// ============================================================================
// LIMPIEZA DE LOTE
// ============================================================================

internal fun limpiarLote(loteActivo: MutableState<Boolean>,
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
                   detalleEstado: MutableState<String>) {
    // Clearing the active flag comes first, and every following write gives a lot field the value
    // of a screen with no lot: zero ids, empty strings, zero weights and counters.
    writeLoteActivo(loteActivo, false)
    writeIdStock(idStock, 0)
    writeIdLote(idLote, 0)
    writeIdArticulo(idArticulo, 0)
    writeCodigoLote(codigoLote, "")
    // The article name gets placeholder text rather than an empty string, so the name area still
    // shows that no lot is chosen.
    writeNombreArticulo(nombreArticulo, "NINGÚN LOTE SELECCIONADO")
    writeFormatoLote(formatoLote, "")
    // Both weights go to 0.0, so nothing computed from them, including pesoArticuloEnKg, carries a
    // value over from the previous lot.
    writePesoTeoricoKg(pesoTeoricoKg, 0.0)
    writePesoArticuloRaw(pesoArticuloRaw, 0.0)
    writeUnidadesTeoricas(unidadesTeoricas, 0)
    // Counters restart at zero, so the next lot does not inherit the old totals.
    writePesadasOK(pesadasOK, 0)
    writeRechazadas(rechazadas, 0)
    // textoUltima is emptied together with the counters.
    writeTextoUltima(textoUltima, "")
    // The status returns to ESPERA, and the status text tells the operator how to pick a lot.
    writeEstadoSemaforo(estadoSemaforo, EstadoSemaforo.ESPERA)
    writeTextoEstado(textoEstado, "PULSE \"☰ LOTES\" PARA SELECCIONAR LOTE")
    // Readings such as pesoNetoKg, pesoBrutoKg, pesoEstable, armado and the alarm and dialog
    // states are not parameters here, so they keep their current values after a reset.
    writeDetalleEstado(detalleEstado, "")
}

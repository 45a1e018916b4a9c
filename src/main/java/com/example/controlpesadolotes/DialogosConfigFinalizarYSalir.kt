package com.example.controlpesadolotes

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handlers for saving the configuration, and the finish-batch and exit dialogs with their buttons.
internal fun abrirConfigTrasPassword(
    basculaManager: BasculaManager,
    pedirPassword: MutableState<Boolean>,
    mostrarConfig: MutableState<Boolean>
) {
    // The password prompt is cleared before the configuration flag is set, so the two are never
    // flagged visible at once. basculaManager.detener runs before the screen opens, and
    // cerrarConfig and guardarConfig are the paths here that call iniciar again.
    writePedirPassword(pedirPassword, false)
    basculaManager.detener()
    writeMostrarConfig(mostrarConfig, true)
}

/**
 * Closes without saving. iniciar receives readConfig(config), the configuration that was in effect
 * before the screen opened.
 */
internal fun cerrarConfig(
    basculaManager: BasculaManager,
    mostrarConfig: MutableState<Boolean>,
    config: MutableState<PesadoConfig>
) {
    writeMostrarConfig(mostrarConfig, false)
    basculaManager.iniciar(readConfig(config))
}

/**
 * Most parameters are only forwarded to limpiarLote and refrescarLotes. For example, a changed
 * dbPort makes cambioBD true. With only non-database fields changed and statusDBOk true, cambioBD
 * is false, and only an active batch is touched.
 */
internal fun guardarConfig(
    context: Context,
    basculaManager: BasculaManager,
    config: MutableState<PesadoConfig>,
    statusDBOk: MutableState<Boolean>,
    mostrarConfig: MutableState<Boolean>,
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
    scope: CoroutineScope,
    cargandoBD: MutableState<Boolean>,
    lotes: MutableState<List<LotePendiente>>,
    statusDB: MutableState<String>,
    alarmaActiva: MutableState<Boolean>,
    mostrarPanelLotes: MutableState<Boolean>,
    pesoNetoKg: MutableDoubleState,
    armado: MutableState<Boolean>,
    dialogoMensaje: MutableState<String?>,
    nuevaCfg: PesadoConfig
) {
    // Read before writeConfig below replaces it; after that the comparison would see the new
    // values and never detect a change.
    val actual = readConfig(config)
    // Batches are reloaded when the database settings changed or the last connection failed
    val cambioBD = nuevaCfg.dbServer != actual.dbServer ||
        nuevaCfg.dbPort != actual.dbPort ||
        nuevaCfg.dbDatabase != actual.dbDatabase ||
        nuevaCfg.dbUser != actual.dbUser ||
        nuevaCfg.dbPassword != actual.dbPassword ||
        !readStatusDBOk(statusDBOk)
    // The configuration is persisted through guardar first, then published to the shared state,
    // and the screen is hidden. iniciar gets nuevaCfg directly, which is the value just written to
    // config.
    nuevaCfg.guardar(context)
    writeConfig(config, nuevaCfg)
    writeMostrarConfig(mostrarConfig, false)
    basculaManager.iniciar(nuevaCfg)
    // The active batch is emptied before the reload, so no batch state loaded under the previous
    // settings remains while refrescarLotes runs with nuevaCfg.
    if (cambioBD) {
        limpiarLote(
            loteActivo, idStock, idLote, idArticulo, codigoLote, nombreArticulo,
            formatoLote, pesoTeoricoKg, pesoArticuloRaw, unidadesTeoricas,
            pesadasOK, rechazadas, textoUltima, estadoSemaforo, textoEstado, detalleEstado
        )
        refrescarLotes(
            scope, config, cargandoBD, lotes, statusDB, statusDBOk,
            loteActivo, idStock, idLote, idArticulo, codigoLote, nombreArticulo,
            formatoLote, pesoTeoricoKg, pesoArticuloRaw, unidadesTeoricas,
            pesadasOK, rechazadas, textoUltima, estadoSemaforo, textoEstado,
            detalleEstado, alarmaActiva, mostrarPanelLotes, pesoNetoKg,
            armado, dialogoMensaje, nuevaCfg, true, false
        )
    } else if (readLoteActivo(loteActivo)) {
        // The raw article weight is kept and converted again with nuevaCfg. Settings read by
        // pesoArticuloEnKg therefore update the current batch's target without reloading it.
        writePesoTeoricoKg(
            pesoTeoricoKg,
            pesoArticuloEnKg(readPesoArticuloRaw(pesoArticuloRaw), nuevaCfg)
        )
    }
}

/**
 * Title of the finish-batch confirmation, showing the current batch code.
 */
@Composable
fun textoFinalizarLote(codigoLote: MutableState<String>) {
    Text("Finalizar lote ${readCodigoLote(codigoLote)}", fontWeight = FontWeight.Bold)
}

/**
 * faltan comes from the caller. The warning appears only when it is above zero, so zero or a
 * negative value adds nothing. The message states that the produced quantity will become
 * pesadasOK, not the theoretical units, and rejected weighings are not counted.
 */
@Composable
fun dialogoFinalizar(
    faltan: Int,
    codigoLote: MutableState<String>,
    nombreArticulo: MutableState<String>,
    unidadesTeoricas: MutableIntState,
    pesadasOK: MutableIntState,
    rechazadas: MutableIntState
) {
    Text(buildString {
        append("¿Finalizar el lote ${readCodigoLote(codigoLote)} - ${readNombreArticulo(nombreArticulo)}?\n\n")
        append("Unidades fabricadas (teóricas): ${readUnidadesTeoricas(unidadesTeoricas)}\n")
        append("Pesadas correctas: ${readPesadasOK(pesadasOK)}\n")
        append("Rechazadas: ${readRechazadas(rechazadas)}\n\n")
        append("La cantidad producida del lote se actualizará a ${readPesadasOK(pesadasOK)} unidades y el lote quedará FINALIZADO.")
        if (faltan > 0) append("\n\nATENCIÓN: quedan $faltan unidades sin pesar.")
    })
}

@Composable
fun botonFinalizar(
    scope: CoroutineScope,
    confirmarFinalizar: MutableState<Boolean>,
    idStock: MutableIntState,
    codigoLote: MutableState<String>,
    config: MutableState<PesadoConfig>,
    dialogoMensaje: MutableState<String?>,
    loteActivo: MutableState<Boolean>,
    idLote: MutableIntState,
    idArticulo: MutableIntState,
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
    cargandoBD: MutableState<Boolean>,
    lotes: MutableState<List<LotePendiente>>,
    statusDB: MutableState<String>,
    statusDBOk: MutableState<Boolean>,
    alarmaActiva: MutableState<Boolean>,
    pesoNetoKg: MutableDoubleState,
    armado: MutableState<Boolean>
) {
    // The remembered click lambda is keyed only on scope. It keeps the state holders captured on
    // first composition until scope changes, so callers must keep passing the same holders.
    Button(
        onClick = remember(scope) {
            {
                finalizarLote(
                    scope, confirmarFinalizar, idStock, codigoLote, config,
                    dialogoMensaje, loteActivo, idLote, idArticulo, nombreArticulo, formatoLote,
                    pesoTeoricoKg, pesoArticuloRaw, unidadesTeoricas, pesadasOK, rechazadas,
                    textoUltima, estadoSemaforo, textoEstado, detalleEstado,
                    mostrarPanelLotes, cargandoBD, lotes, statusDB, statusDBOk,
                    alarmaActiva, pesoNetoKg, armado
                )
            }
        }
    ) { Text("Finalizar") }
}

private fun finalizarLote(
    scope: CoroutineScope,
    confirmarFinalizar: MutableState<Boolean>,
    idStock: MutableIntState,
    codigoLote: MutableState<String>,
    config: MutableState<PesadoConfig>,
    dialogoMensaje: MutableState<String?>,
    loteActivo: MutableState<Boolean>,
    idLote: MutableIntState,
    idArticulo: MutableIntState,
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
    cargandoBD: MutableState<Boolean>,
    lotes: MutableState<List<LotePendiente>>,
    statusDB: MutableState<String>,
    statusDBOk: MutableState<Boolean>,
    alarmaActiva: MutableState<Boolean>,
    pesoNetoKg: MutableDoubleState,
    armado: MutableState<Boolean>
) {
    // The confirmation is closed synchronously, before any database work, so the dialog disappears
    // on the click itself.
    writeConfirmarFinalizar(confirmarFinalizar, false)
    // The id and code are read here, outside the coroutine. The coroutine therefore acts on the
    // batch the dialog showed, even if the shared state is cleared or replaced before it runs.
    val idCerrar = readIdStock(idStock)
    val codCerrar = readCodigoLote(codigoLote)
    // scope is passed into the coroutine as well, so finalizarLoteCoroutine can start further
    // work, such as a batch reload, on the same scope.
    scope.launch {
        finalizarLoteCoroutine(
            idCerrar, config, codCerrar, dialogoMensaje,
            loteActivo, idStock, idLote, idArticulo, codigoLote, nombreArticulo,
            formatoLote, pesoTeoricoKg, pesoArticuloRaw, unidadesTeoricas,
            pesadasOK, rechazadas, textoUltima, estadoSemaforo, textoEstado,
            detalleEstado, mostrarPanelLotes, scope, cargandoBD, lotes,
            statusDB, statusDBOk, alarmaActiva, pesoNetoKg, armado
        )
    }
}

@Composable
fun botonCancelarFinalizar(confirmarFinalizar: MutableState<Boolean>) {
    // Cancel only clears the confirmation flag; the batch and its counters are left as they are.
    OutlinedButton(onClick = remember { { writeConfirmarFinalizar(confirmarFinalizar, false) } }) { Text("Cancelar") }
}

@Composable
fun botonSalir(onSalir: () -> Unit, confirmarSalir: MutableState<Boolean>) {
    // Keyed on onSalir, so a new exit callback from the caller replaces the remembered lambda.
    Button(onClick = remember(onSalir) { { salirApp(onSalir, confirmarSalir) } }) { Text("Salir") }
}

private fun salirApp(onSalir: () -> Unit, confirmarSalir: MutableState<Boolean>) {
    // The flag is cleared before onSalir runs, so the confirmation is not left open if the app
    // keeps running after the callback.
    writeConfirmarSalir(confirmarSalir, false)
    onSalir()
}

@Composable
fun botonCancelarSalir(confirmarSalir: MutableState<Boolean>) {
    // Closes the exit confirmation without calling onSalir.
    OutlinedButton(onClick = remember { { writeConfirmarSalir(confirmarSalir, false) } }) { Text("Cancelar") }
}

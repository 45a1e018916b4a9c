/*
 * Turns scale readings into at most one recorded weighing per item placed on the pan, and shows
 * labels and status text. alRecibirPeso subtracts the container tare and publishes gross weight,
 * net weight and stability. It uses the shared armado flag as a latch: a reading below the zero
 * threshold arms it. The first stable, heavy-enough reading while a lot is active and no alarm is
 * showing disarms it and evaluates the weight. The evaluation saves the record off the main
 * thread, and only then updates counters, lots, traffic light, texts and sound.
 * iniciarCargaInicial loads pending lots before starting the scale.
 */
package com.example.controlpesadolotes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Utilidades de formato ────────────────────────────────────────────────

@Composable
fun InfoFila(etiqueta: String, valor: String, resaltar: Boolean = false) {
    val estilo = MaterialTheme.typography.bodyMedium
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label takes 42 % and the value 58 % of the row, so values line up across stacked
        // rows whatever the label length; a highlighted value is drawn extra-bold in green.
        Text("$etiqueta  ", style = estilo, fontWeight = FontWeight.Medium, modifier = Modifier.weight(0.42f))
        Text(valor, style = estilo,
            fontWeight = if (resaltar) FontWeight.ExtraBold else FontWeight.Normal,
            color = if (resaltar) Color(0xFF1B6B31) else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(0.58f))
    }
}

@Composable
fun EtiquetaGrande(
    texto: String,
    color: Color,
    tamanoSp: Int = 86,
    subtitulo: String? = null,
    subtituloTamanoSp: Int = 26,
    extra: String? = null,
    extraTamanoSp: Int = 24,
    extraAutoAjuste: Boolean = false,
) {
    // The main line gets a fixed box height of one line at 1.25 times the font size, converted to
    // dp with the current density; the default 86 sp gives a 107.5 sp box.
    val alturaTextoDp = with(LocalDensity.current) { (tamanoSp * 1.25f).sp.toDp() }
    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(texto, fontSize = tamanoSp.sp, fontWeight = FontWeight.ExtraBold,
            color = color, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().height(alturaTextoDp), lineHeight = (tamanoSp * 1.25f).sp)
        if (subtitulo != null) {
            Spacer(Modifier.height(8.dp))
            Text(subtitulo, fontSize = subtituloTamanoSp.sp, fontWeight = FontWeight.Bold,
                color = color, textAlign = TextAlign.Center)
        }
        if (extra != null) {
            Spacer(Modifier.height(12.dp))
            // Si se pide y el texto adicional es largo (más de 40 caracteres),
            // el tamaño se ajusta automáticamente para que quepa en 4 líneas
            // como máximo; si no, se muestra con el tamaño indicado.
            val autoAjuste = extraAutoAjuste && extra.length > 40
            // With extraAutoAjuste and a 41-character text, the font starts at extraTamanoSp (24
            // sp by default) and drops 1 sp at a time until it fits, never below 10 sp; exactly 40
            // characters keeps the fixed size with unlimited lines.
            Text(extra, fontSize = extraTamanoSp.sp, fontWeight = FontWeight.SemiBold,
                color = color, textAlign = TextAlign.Center,
                maxLines = if (autoAjuste) 4 else Int.MAX_VALUE,
                softWrap = true,
                overflow = if (autoAjuste) TextOverflow.Ellipsis else TextOverflow.Clip,
                autoSize = if (autoAjuste) TextAutoSize.StepBased(
                    minFontSize = 10.sp, maxFontSize = extraTamanoSp.sp, stepSize = 1.sp,
                ) else null)
        }
    }
}


// ── Interfaz principal ───────────────────────────────────────────────────

// Lectura de la báscula entregada por BasculaManager (peso bruto en kg).
fun alRecibirPeso(
    configState: MutableState<PesadoConfig>,
    pesoBrutoKgState: MutableDoubleState,
    pesoNetoKgState: MutableDoubleState,
    pesoEstableState: MutableState<Boolean>,
    armadoState: MutableState<Boolean>,
    loteActivoState: MutableState<Boolean>,
    alarmaActivaState: MutableState<Boolean>,
    estadoSemaforoState: MutableState<EstadoSemaforo>,
    textoEstadoState: MutableState<String>,
    detalleEstadoState: MutableState<String>,
    scope: CoroutineScope,
    pesoTeoricoKgState: MutableDoubleState,
    idStockState: MutableIntState,
    idLoteState: MutableIntState,
    idArticuloState: MutableIntState,
    pesadasOKState: MutableIntState,
    lotesState: MutableState<List<LotePendiente>>,
    unidadesTeoricasState: MutableIntState,
    textoUltimaState: MutableState<String>,
    rechazadasState: MutableIntState,
    nombreArticuloState: MutableState<String>,
    codigoLoteState: MutableState<String>,
    textoAlarmaState: MutableState<String>,
    bruto: Double,
    estable: Boolean,
    trama: String
) {
    // Each state holder is read and written through a delegate, so the reading handler sees the
    // current lot and configuration. The tare is in grams and the reading is in kilograms.
    val config by configState
    var pesoBrutoKg by pesoBrutoKgState
    var pesoNetoKg by pesoNetoKgState
    var pesoEstable by pesoEstableState
    var armado by armadoState
    val loteActivo by loteActivoState
    var alarmaActiva by alarmaActivaState
    var estadoSemaforo by estadoSemaforoState
    var textoEstado by textoEstadoState
    var detalleEstado by detalleEstadoState
    val pesoTeoricoKg by pesoTeoricoKgState
    val idStock by idStockState
    val idLote by idLoteState
    val idArticulo by idArticuloState
    var pesadasOK by pesadasOKState
    var lotes by lotesState
    val unidadesTeoricas by unidadesTeoricasState
    var textoUltima by textoUltimaState
    var rechazadas by rechazadasState
    val nombreArticulo by nombreArticuloState
    val codigoLote by codigoLoteState
    var textoAlarma by textoAlarmaState

    // Evalúa una lectura estable: la graba y actualiza semáforo, contadores y alarma.
    fun evaluarPesada(netoKg: Double, brutoKg: Double) {
        // A snapshot of the configuration, so the minimum, the saved record and the sound flag
        // inside the coroutine all use the settings in force when the reading was evaluated.
        val cfg = config
        // Lowest accepted net weight, e.g. a 2 % tolerance on 0.500 kg gives 0.98 × 0.500 = 0.490
        // kg; there is no upper limit, so anything heavier is accepted.
        val minimo = (1.0 - cfg.toleranciaPorc / 100.0) * pesoTeoricoKg
        // Percent deviation rounded to two decimals: 0.4935 kg against 0.500 kg gives -1.3 %, kept
        // as -1.30.
        val desv = ((netoKg - pesoTeoricoKg) / pesoTeoricoKg * 100.0 * 100.0).roundToInt() / 100.0
        // Compares the unrounded net weight, so 0.4935 kg passes the 0.490 kg minimum.
        val conforme = netoKg >= minimo
        // Weights are rounded to three decimals, whole grams, before saving.
        val reg = PesadaRegistro(
            idStock,
            idLote,
            idArticulo,
            (pesoTeoricoKg * 1000.0).roundToInt() / 1000.0,
            (netoKg * 1000.0).roundToInt() / 1000.0,
            (brutoKg * 1000.0).roundToInt() / 1000.0,
            desv,
            conforme,
        )
        // The time is taken at evaluation, before saving, so the message shows when the item was
        // weighed rather than when the save finished.
        val hora = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // The save runs on the IO dispatcher while the reading handler returns at once; every
        // state change below waits for the save to end.
        scope.launch {
            val guardado = runCatching {
                withContext(Dispatchers.IO) { guardarPesada(cfg, reg) }
            }
            if (guardado.isFailure) {
                // A cancellation is rethrown so the coroutine still ends with its scope instead of
                // being reported as a save error.
                guardado.exceptionOrNull()?.let { if (it is CancellationException) throw it }
                // Counters and lots stay untouched, and the item stays disarmed, so it is not
                // weighed again until the scale drops below the zero threshold.
                estadoSemaforo = EstadoSemaforo.AVISO
                textoEstado = "ERROR AL GRABAR"
                detalleEstado = "No se ha guardado la pesada: " + guardado.exceptionOrNull()?.message
                return@launch
            }
            if (conforme) {
                pesadasOK += 1
                // The lot's count of correct pesadas is set to the session's count, not
                // increased by one.
                lotes = lotes.map { if (it.idStockEnvasado == idStock) it.copy(pesadasOk = pesadasOK) else it }
                estadoSemaforo = EstadoSemaforo.VERDE
                // At or above the theoretical weight shows PESO CORRECTO; between the minimum and
                // the theoretical weight shows the tolerance text.
                textoEstado = if (netoKg >= pesoTeoricoKg) "PESO CORRECTO" else "CORRECTO (EN TOLERANCIA)"
                var det = String.format(Locale.getDefault(), "%.3f kg  (%+.2f %%)", netoKg, desv)
                // With 10 units made, the 10th correct weighing adds the completion hint and the
                // 12th adds "2 uds. por encima de lo fabricado".
                if (pesadasOK == unidadesTeoricas) {
                    det = det + "  ·  LOTE COMPLETADO: pulse FINALIZAR LOTE"
                } else if (pesadasOK > unidadesTeoricas) {
                    det = det + "  ·  " + (pesadasOK - unidadesTeoricas) + " uds. por encima de lo fabricado"
                }
                detalleEstado = det
                textoUltima = String.format(
                    Locale.getDefault(), "Última pesada: %.3f kg  CORRECTA  a las %s", netoKg, hora
                )
                AlarmaAudio.sonarOk(cfg.sonidoActivo)
            } else {
                // A short item counts as rejected, and the alarm text shows the minimum and the
                // absolute deficit: 0.480 kg against a 0.500 kg theoretical weight gives Déficit
                // 4.00 %.
                rechazadas += 1
                estadoSemaforo = EstadoSemaforo.ROJO
                textoEstado = "PESO INSUFICIENTE"
                detalleEstado = String.format(Locale.getDefault(), "%.3f kg  (%+.2f %%)", netoKg, desv)
                textoUltima = String.format(
                    Locale.getDefault(), "Última pesada: %.3f kg  RECHAZADA  a las %s", netoKg, hora
                )
                textoAlarma = String.format(
                    Locale.getDefault(),
                    "¡DESECHAR ARTÍCULO!\n\n%s  (Lote: %s)\nPeso leído: %.3f kg   ·   Mínimo admitido: %.3f kg\nDéficit: %.2f %%",
                    nombreArticulo, codigoLote, netoKg, minimo, abs(desv),
                )
                // While alarmaActiva is true no reading is evaluated and rearming leaves the
                // status text alone, so the rejection stays on screen.
                alarmaActiva = true
                AlarmaAudio.iniciarSirena(cfg.sonidoActivo)
            }
        }
    }

    // Cada lectura de la báscula: al volver por debajo del umbral de cero se
    // rearma la detección; con peso estable y suficiente se evalúa una vez.
    val neto = bruto - config.taraEnvaseGr / 1000.0
    // The tare is in grams: a gross of 0.520 kg with a 25 g tare gives 0.495 kg net. Gross, net
    // and stability are published on every reading, before any detection logic.
    pesoBrutoKg = bruto
    pesoNetoKg = neto
    pesoEstable = estable
    // The zero threshold and the minimum are compared in grams: with umbralCeroGr 10, a net of
    // 0.004 kg (4 g) counts as an empty pan. Only the first such reading after a weighing does
    // anything, because later ones find armado already true.
    if (neto * 1000.0 < config.umbralCeroGr) {
        if (!armado) {
            armado = true
            // The waiting prompt appears only with a lot loaded and no pending alarm.
            if (loteActivo && !alarmaActiva) {
                estadoSemaforo = EstadoSemaforo.ESPERA
                textoEstado = "COLOQUE EL ARTÍCULO"
                detalleEstado = "Esperando peso estable..."
            }
        }
    } else if (!alarmaActiva && loteActivo && armado && estable && 1000.0 * neto >= config.pesoMinimoGr) {
        // Reached only when armed and stable, with a lot active, no alarm and a net weight of at
        // least pesoMinimoGr grams. Disarming first makes later stable readings of the same item
        // be ignored, so each placement is recorded once. Readings between the zero threshold and
        // the minimum neither arm nor evaluate.
        armado = false
        evaluarPesada(neto, bruto)
    }
}

// Carga inicial: lotes pendientes de la BD y arranque de la báscula con la
// configuración guardada. Al desecharse detiene la báscula y la sirena.
fun iniciarCargaInicial(
    basculaManager: BasculaManager,
    config: MutableState<PesadoConfig>,
    scope: CoroutineScope,
    cargandoBD: MutableState<Boolean>,
    lotes: MutableState<List<LotePendiente>>,
    statusDB: MutableState<String>,
    statusDBOk: MutableState<Boolean>,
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
    alarmaActiva: MutableState<Boolean>,
    mostrarPanelLotes: MutableState<Boolean>,
    pesoNetoKg: MutableDoubleState,
    armado: MutableState<Boolean>,
    dialogoMensaje: MutableState<String?>
): DisposableEffectResult {
    // Pending lots are requested first, passing every lot and status holder so the loader can fill
    // them; the scale is then started with the configuration value current at this call.
    refrescarLotes(
        scope, config, cargandoBD, lotes, statusDB, statusDBOk, loteActivo, idStock, idLote,
        idArticulo, codigoLote, nombreArticulo, formatoLote, pesoTeoricoKg, pesoArticuloRaw,
        unidadesTeoricas, pesadasOK, rechazadas, textoUltima, estadoSemaforo, textoEstado,
        detalleEstado, alarmaActiva, mostrarPanelLotes, pesoNetoKg, armado, dialogoMensaje,
        config.value, true, false
    )
    basculaManager.iniciar(config.value)
    // The result is meant to be the cleanup of the caller's DisposableEffect, which runs through
    // BasculaDisposeEffect with this same scale manager.
    return BasculaDisposeEffect(basculaManager)
}

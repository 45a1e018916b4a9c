package com.example.controlpesadolotes

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Utilidades de red ────────────────────────────────────────────────────
/**
 * Ejecuta [bloque] (una llamada JSP bloqueante) con [config.reintentos]
 * intentos ante fallo de conexión/HTTP, esperando [config.esperaReintentoMs]
 * entre cada uno. La última excepción se propaga al llamador.
 */
private fun Conexion.conReintentos(config: PesadoConfig, bloque: Conexion.() -> Unit) {
    // The `return` inside `repeat` leaves `conReintentos` itself because `repeat` is inline. Any
    // exception other than IOException or RuntimeException escapes on the first attempt with no
    // retry.
    var ultimoError: Exception? = null
    // With 0 or a negative `reintentos`, one attempt is still made. The pause also runs after the
    // last failed attempt, before the error is rethrown.
    repeat(config.reintentos.coerceAtLeast(1)) {
        try {
            bloque()
            return
        } catch (e: IOException) {
            ultimoError = e
            Thread.sleep(config.esperaReintentoMs)
        } catch (e: RuntimeException) {
            ultimoError = e
            Thread.sleep(config.esperaReintentoMs)
        }
    }
    // The fallback IOException is only reached if no attempt recorded an error, which the loop
    // above does not allow. It is there because `ultimoError` is nullable.
    throw ultimoError ?: IOException("Fallo de red")
}

// ── Semáforo ─────────────────────────────────────────────────────────────
private enum class EstadoSemaforo { ROJO, AVISO, VERDE, ESPERA }

// ── Registro de una pesada (se guarda en PBArt) ──────────────────────────
private data class PesadaRegistro(
    val idStockEnvasado: Int,
    val idLote: Int,
    val idArticulo: Int,
    val pesoTeorico: Double,
    val pesoNeto: Double,
    val pesoBruto: Double,
    val desviacion: Double,
    val conforme: Boolean,
)

// ── Helpers de persistencia (ejecutar siempre desde un hilo/IO) ──────────

/** Graba en PBArt y, si hay "√", actualiza UnidadesFab en PRSto. */
private fun guardarPesada(config: PesadoConfig, p: PesadaRegistro) {
    /**
     * Every retry resends the same data, so the PBArt write and the PRSto update each retry on
     * their own.
     */
    Conexion(config).conReintentos(config) {
        val datos = buildString {
            append("ID_PB_StockEnvasado=").append(p.idStockEnvasado)
            append("&ID_PB_Lote=").append(p.idLote)
            append("&ID_Articulo=").append(p.idArticulo)
            append("&PesoTeorico=").append(p.pesoTeorico)
            append("&PesoNeto=").append(p.pesoNeto)
            append("&PesoBruto=").append(p.pesoBruto)
            append("&Desviacion=").append(p.desviacion)
            // Numbers are appended with `Double.toString`, so they always use a dot as the decimal
            // separator, whatever the device locale.
            append("&Conforme=").append(if (p.conforme) "'√'" else "'✗'")
            append("&Usuario=").append(config.idUsuario)
            append("&Terminal=").append(config.terminal)
        }
        realizarLlamada(config.urlGuardarPesada, datos)
    }

    /**
     * This runs only after the PBArt write returned. If this second call fails, the exception
     * reaches the caller even though the pesada is already recorded.
     */
    if (p.conforme) {
        Conexion(config).conReintentos(config) {
            val datos = buildString {
                append("ID_PB_StockEnvasado=").append(p.idStockEnvasado)
                append("&Usuario=").append(config.idUsuario)
            }
            realizarLlamada(config.urlRegistrarPesada, datos)
        }
    }
}

// ── Utilidades de formato ────────────────────────────────────────────────

@Composable
fun InfoFila(etiqueta: String, valor: String, resaltar: Boolean = false) {
    val estilo = MaterialTheme.typography.bodyMedium
    Row(verticalAlignment = Alignment.CenterVertically) {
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
    // The fixed box height equals the line height of 1.25 × font size. At the default of 86 sp
    // that is 107.5 sp, converted with the current font scale, so exactly one line fits.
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
            // Ellipsis is only used together with auto-sizing. Otherwise extra lines are clipped.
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

/** Abre el diálogo de configuración y devuelve la configuración editada, o null si se cancela. */
private class DialogoConfigLauncher : androidx.activity.result.contract.ActivityResultContract<PesadoConfig, PesadoConfig?>() {
    override fun createIntent(context: android.content.Context, input: PesadoConfig): android.content.Intent {
        return android.content.Intent(context, ConfigDialogActivity::class.java).apply {
            ConfigDialogActivity.aIntent(this, input)
        }
    }
    override fun parseResult(resultCode: Int, intent: android.content.Intent?): PesadoConfig? {
        // Cancelling, or a result without an intent, both give null.
        if (resultCode != android.app.Activity.RESULT_OK || intent == null) return null
        return ConfigDialogActivity.desdeIntent(intent)
    }
}

/**
 * Ajusta las unidades fabricadas de los lotes pendientes según los vacíos
 * registrados en cada lote. Si la consulta falla o no hay vacíos, devuelve
 * la lista sin cambios.
 */
private fun autoLiberarVaciosFaltantes(config: PesadoConfig, pendientes: List<LotePendiente>): List<LotePendiente> {
    // Any failure of the query, including a network error, leaves the list as it was.
    val vacios = runCatching { Conexion(config).consultarVaciosEnLote(config.urlGetVaciosLote) }
        .getOrElse { return pendientes }
    if (vacios.isEmpty()) return pendientes
    // If an id appears more than once, `associate` keeps the last pair.
    val vaciosMap = vacios.associate { it.first to it.second }
    return pendientes.map { l ->
        val nv = vaciosMap[l.idStockEnvasado]
        // Finished lots are left alone. Example: theoretical 10, made 7, empties 5 gives 5 - (10 -
        // 7 - 1) = 3. The result never goes below 0.
        if (nv == null || l.unidadesFab >= l.unidadesTeoricas) l
        else l.copy(unidadesFab = (nv - (l.unidadesTeoricas - l.unidadesFab - 1)).coerceAtLeast(0))
    }
}

/**
 * A missing month or year is passed as 0.
 */
private fun fechaCaducidadTexto(lote: com.example.controlpesadolotes.Lote): String =
    com.example.controlpesadolotes.evaluarCaducidadForm(
        lote.mesCaducidad ?: 0, lote.anyoCaducidad ?: 0
    ).fechaVisual

@Composable
private fun LoteAutoFicha(
    idEnvasado: Int,
    caducidad: com.example.controlpesadolotes.AutoCaducidad,
    lineaLabel: String,
    operario: String,
    onVer: (Int) -> Unit,
) {
    // Any state other than VENCIDO or AVISO is shown as "VIGENTE".
    val estadoTexto = when (caducidad.estado) {
        com.example.controlpesadolotes.EstadoCaducidad.VENCIDO -> "CADUCADO"
        com.example.controlpesadolotes.EstadoCaducidad.AVISO -> "A VENCER"
        else -> "VIGENTE"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "ID envasado: $idEnvasado",
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Caducidad: ${caducidad.fechaVisual.ifBlank { "—" }}  [$estadoTexto]",
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
            )
            Text(
                "Línea: ${lineaLabel.ifBlank { "—" }}  Operario: ${operario.ifBlank { "—" }}",
                fontFamily = FontFamily.Monospace,
                fontSize = 12.sp,
            )
        }
        Button(onClick = { onVer(idEnvasado) }) {
            Text("Ver lote")
        }
    }
}

// ── Interfaz principal ───────────────────────────────────────────────────

@Composable
fun ControlPesadoApp(basculaManager: BasculaManager) {
    // Evalúa una lectura estable: la graba y actualiza semáforo, contadores y alarma.
    fun evaluarPesada(netoKg: Double, brutoKg: Double) {
        // `cfg` and `reg` are fixed at reading time, so a configuration change while saving does
        // not affect this pesada.
        val cfg = config
        // Example: tolerance 2 % and theoretical 1.0 kg give a minimum of 0.98 kg. Readings at or
        // above the minimum count as conforming.
        val minimo = (1.0 - cfg.toleranciaPorc / 100.0) * pesoTeoricoKg
        // This is the deviation in percent, rounded to two decimals: 0.987 kg against 1.0 kg gives
        // -1.3. `pesoTeoricoKg` must not be 0, because the result would be NaN or infinite and
        // `roundToInt` would throw.
        val desv = ((netoKg - pesoTeoricoKg) / pesoTeoricoKg * 100.0 * 100.0).roundToInt() / 100.0
        val conforme = netoKg >= minimo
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
        // The time is taken at reading time, not when the save finishes.
        val hora = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        scope.launch {
            val guardado = runCatching {
                withContext(Dispatchers.IO) { guardarPesada(cfg, reg) }
            }
            // When saving fails, counters, lot progress and the alarm are left untouched. Only the
            // status shows the error.
            if (guardado.isFailure) {
                estadoSemaforo = EstadoSemaforo.AVISO
                textoEstado = "ERROR AL GRABAR"
                detalleEstado = "No se ha guardado la pesada: " + guardado.exceptionOrNull()?.message
                return@launch
            }
            if (conforme) {
                pesadasOK += 1
                // The lot's made units are set to the session's count of correct pesadas, not
                // increased by one.
                lotes = lotes.map { if (it.idStockEnvasado == idStock) it.copy(unidadesFab = pesadasOK) else it }
                estadoSemaforo = EstadoSemaforo.VERDE
                textoEstado = if (netoKg >= pesoTeoricoKg) "PESO CORRECTO" else "CORRECTO (EN TOLERANCIA)"
                var det = String.format(Locale.getDefault(), "%.3f kg  (%+.2f %%)", netoKg, desv)
                // Counting continues past the theoretical units; the surplus is shown instead of
                // being blocked.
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
                // While the alarm is active, the reading handler below does not evaluate any
                // pesada.
                alarmaActiva = true
                AlarmaAudio.iniciarSirena(cfg.sonidoActivo)
            }
        }
    }

    // Cada lectura de la báscula: al volver por debajo del umbral de cero se
    // rearma la detección; con peso estable y suficiente se evalúa una vez.
    SideEffect {
        // Reassigned on every composition so the callback reads the current state and
        // configuration. The tare is in grams and the reading is in kilograms.
        basculaManager.onLectura = { bruto, estable, _ ->
            val neto = bruto - config.taraEnvaseGr / 1000.0
            pesoBrutoKg = bruto
            pesoNetoKg = neto
            pesoEstable = estable
            if (neto * 1000.0 < config.umbralCeroGr) {
                // The scale must drop below the zero threshold before the next item can be
                // evaluated. This gives one evaluation per placement, even if a stable reading
                // repeats.
                if (!armado) {
                    armado = true
                    if (loteActivo && !alarmaActiva) {
                        estadoSemaforo = EstadoSemaforo.ESPERA
                        textoEstado = "COLOQUE EL ARTÍCULO"
                        detalleEstado = "Esperando peso estable..."
                    }
                }
            } else if (!alarmaActiva && loteActivo && armado && estable && 1000.0 * neto >= config.pesoMinimoGr) {
                // Disarm before evaluating, so further stable readings of the same item are
                // ignored.
                armado = false
                evaluarPesada(neto, bruto)
            }
        }
    }

    // With `Unit` as key, this runs once for as long as the composable stays in the composition.
    DisposableEffect(Unit) {
        refrescarLotes(config, true)
        basculaManager.iniciar(config)
        onDispose { basculaManager.detener() }
    }
}

class MainActivity : ComponentActivity() {

    private val basculaManager = BasculaManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            ControlPesadoTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    ControlPesadoApp(basculaManager)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // `detener` is also called from the composition's `onDispose`, so it can run more than
        // once.
        basculaManager.detener()
    }
}

@Composable
fun ControlPesadoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(), content = content)
}

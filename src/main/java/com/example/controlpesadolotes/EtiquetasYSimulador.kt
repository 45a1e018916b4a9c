package com.example.controlpesadolotes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import java.util.Locale

private val ClrAmbar = Color(0xFFF0B000)

@Composable
internal fun RowScope.menuLotesLabel(
    mostrarPanelLotes: MutableState<Boolean>,
    lotes: MutableState<List<LotePendiente>>,
    m: UiMetrics
) {
    val texto = when {
        // The narrow check must come before the general open case, or narrow screens would get the
        // longer "OCULTAR" label.
        mostrarPanelLotes.value && m.esEstrecho -> "✕ LOTES"
        mostrarPanelLotes.value             -> "✕ OCULTAR LOTES"
        else                                -> "☰ LOTES (${lotes.value.size})"
    }
    Text(
        text = texto,
        fontSize = m.fontBotonCabecera,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1,
    )
}

/**
 * Línea 1 (nombre del artículo) y línea 2 (lote/formato) ocupando todo el
 * ancho disponible: el nombre crece en fuente (máx 20sp); con la
 * "LÍNEA NOMINAL" activa se recorta un poco para dejar espacio a esa tercera
 * línea.
 */
@Composable
private fun BoxWithConstraintsScope.articleInfo(
    mostrarLineaNominal: Boolean,
    m: UiMetrics,
    nombreArticulo: MutableState<String>,
    idStock: MutableIntState,
    formatoLote: MutableState<String>,
    codigoLote: MutableState<String>,
    pesoTeoricoKg: MutableDoubleState,
    config: MutableState<PesadoConfig>
) {
    // Tamaño de letra proporcional al tamaño del panel.
    val altoPanel = maxHeight.value.coerceAtLeast(24f)
    // The floors keep the font sizes positive while the panel reports very small constraints.
    val anchoPanel = maxWidth.value.coerceAtLeast(200f)
    // The smaller of the width and height estimates wins, clamped to 10–20 sp. For example, width
    // 400 and height 40 without the nominal line give min(17.6, 17.6) = 17.6 sp; with the nominal
    // line, 40 × 0.34 = 13.6 sp.
    val fontNombre = minOf(
        anchoPanel * 0.044f,
        altoPanel * if (mostrarLineaNominal) 0.34f else 0.44f
    ).coerceIn(10f, 20f).sp
    val fontSublineaInfo = minOf(
        anchoPanel * 0.032f,
        altoPanel * if (mostrarLineaNominal) 0.24f else 0.32f
    ).coerceIn(8.5f, 14f).sp
    Column(
        modifier = Modifier.fillMaxSize(),
        // SpaceEvenly: respiro igual arriba/entre/abajo para 2 o 3 líneas.
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = nombreArticulo.value,
            fontSize = fontNombre,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = when {
                // An idStock of 0 is taken as "no lote chosen", so a prompt is shown instead of
                // the lote code.
                idStock.intValue == 0 -> "Pulse el botón \"☰ LOTES\" arriba a la izquierda para desplegar y elegir un lote"
                formatoLote.value.isNotBlank() -> "LOTE: ${codigoLote.value}     ·     Formato: ${formatoLote.value}"
                else -> "LOTE: ${codigoLote.value}"
            },
            fontSize = fontSublineaInfo,
            color = Color.LightGray,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Línea 3, solo con "LÍNEA NOMINAL" activa: el mínimo de la tolerancia
        // para ESTE artículo, calculado al vuelo sobre su peso de ficha.
        if (mostrarLineaNominal) {
            val nominal = pesoTeoricoKg.doubleValue
            // The minimum is based on the item's weight alone, with no tare. For example, 2.000 kg
            // at 5 % tolerance gives 1.900 kg.
            val minimoTolerancia = nominal * (1.0 - config.value.toleranciaPorc / 100.0)
            val textoNominal = when {
                // This is checked first so a zero or negative weight never shows a meaningless
                // minimum.
                nominal <= 0 -> "ATENCIÓN: Artículo sin peso asignado en su ficha (ge_articulos.peso)"
                // "%%" prints a literal percent sign.
                m.esEstrecho -> "NOMINAL: %.3f kg   MÍNIMO (-%.0f%%): %.3f kg".format(nominal, config.value.toleranciaPorc, minimoTolerancia) +
                    if (config.value.taraEnvaseGr > 0) "   TARA: %.0f g".format(config.value.taraEnvaseGr) else ""
                else -> "PESO NOMINAL: %.3f kg      MÍNIMO ADMITIDO (-%.0f %%): %.3f kg".format(nominal, config.value.toleranciaPorc, minimoTolerancia) +
                    if (config.value.taraEnvaseGr > 0) "      TARA: %.0f g".format(config.value.taraEnvaseGr) else ""
            }
            Text(
                text = textoNominal,
                fontSize = fontSublineaInfo,
                color = ClrAmbar,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Inyecta al [BasculaManager] el peso escrito en el campo "BÁSCULA SIMULADA",
 * soportando entrada con coma decimal (p.ej. "25,5"); un texto no numérico
 * cuenta como 0.
 */
private fun applySimulatedText(basculaManager: BasculaManager, simTexto: MutableState<String>) {
    val valor = simTexto.value.replace(',', '.').toDoubleOrNull() ?: 0.0
    basculaManager.setPesoSimulado(valor)
}

/**
 * Simula una caja al 95 % del peso nominal más la tara del envase, y la
 * escribe también en el campo de la báscula simulada.
 */
private fun simulateMinimumWeight(
    basculaManager: BasculaManager,
    pesoTeoricoKg: MutableDoubleState,
    config: MutableState<PesadoConfig>,
    simTexto: MutableState<String>
) {
    // Tare is in grams and is converted to kg. For example, 2.000 kg nominal with 50 g tare gives
    // 1.900 + 0.050 = 1.950 kg.
    val caja = pesoTeoricoKg.doubleValue * 0.95 + config.value.taraEnvaseGr / 1000.0
    // Locale.US always writes a dot, so the field text is the same on any device and parses back
    // in applySimulatedText.
    simTexto.value = String.format(Locale.US, "%.3f", caja)
    basculaManager.setPesoSimulado(caja)
}

// Simula una caja con el peso nominal más la tara del envase y 2 g de margen.
private fun simulateNominalPlusTare(
    basculaManager: BasculaManager,
    pesoTeoricoKg: MutableDoubleState,
    config: MutableState<PesadoConfig>,
    simTexto: MutableState<String>
) {
    // For example, 2.000 kg with 50 g tare gives 2.000 + 0.050 + 0.002 = 2.052 kg.
    val caja = pesoTeoricoKg.doubleValue + config.value.taraEnvaseGr / 1000.0 + 0.002
    simTexto.value = String.format(Locale.US, "%.3f", caja)
    basculaManager.setPesoSimulado(caja)
}

@Composable
private fun RowScope.finalizeLoteLabel(
    loteActivo: MutableState<Boolean>,
    codigoLote: MutableState<String>,
    m: UiMetrics
) {
    Text(
        text = if (loteActivo.value) "FINALIZAR LOTE (${codigoLote.value})" else "FINALIZAR LOTE",
        fontSize = m.fontBotonFinalizar,
        fontWeight = FontWeight.ExtraBold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/*
 * Draws the lot-picking panel for the weighing screen from MutableState holders owned by the
 * caller, so the panel recomposes whenever one of them changes. The available width decides
 * between a seven-column table with a header and stacked compact cards. The list area shows a
 * spinner while cargandoBD is true, a message when lotes is empty, and otherwise one entry per
 * lot; tapping an entry runs the handler built by ActivarLoteHandler. The close button only hides
 * the panel, and the bottom button passes the shared state holders to refrescarLotes to reload the
 * list.
 */
package com.example.controlpesadolotes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Used only for the one-line hint under the panel title.
 */
private val ClrAmbar = Color(0xFFF0B000)
// Fila del lote activo: fondo azul con texto claro.
private val AzulProdCra = Color(0xFF1565C0)
/**
 * Colour of the weight value on the selected row, where the normal dark grey would not show on the
 * blue background.
 */
private val AmbarTitulo = Color(0xFFFFD54F)
/**
 * Colour of the weighings count on the selected row; unselected rows use dark green on white
 * instead.
 */
private val VerdeOK = Color(0xFFB9F6CA)

// Panel de selección de lotes pendientes: cabecera, tabla o tarjetas y botón de refresco.
@Composable
fun BoxWithConstraintsScope.lotesBoxContent(
    metrics: UiMetrics,
    scope: CoroutineScope,
    config: MutableState<PesadoConfig>,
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
) {
    // maxWidth comes from BoxWithConstraintsScope, so the layout follows the space given to this
    // panel rather than the screen. For example, 480.dp gives cards and 600.dp gives the table.
    val usarTarjetasCompactas = maxWidth < 540.dp

    // The list area takes weight(1f), so the title row and the refresh button keep their natural
    // heights and the list fills whatever height is left between them.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the titles all the width the close button leaves free, so long text
            // is cut with an ellipsis instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("SELECCIÓN DE LOTE PENDIENTE", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = metrics.fontBotonFinalizar, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("Toque un lote para activarlo y ocultar la lista", color = ClrAmbar, fontWeight = FontWeight.Bold, fontSize = metrics.fontBarraEstado, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Only hides the panel. The active lot, the loaded list and every counter stay as they
            // are.
            Button(
                onClick = { mostrarPanelLotes.value = false },
                modifier = Modifier.height(metrics.altoBotonCabecera),
                shape = RoundedCornerShape(4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE8ECF0), contentColor = Color.Black),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
            ) { Text("✕ CERRAR", fontWeight = FontWeight.Bold, fontSize = metrics.fontBotonCabecera) }
        }

        // This white bordered area holds the header, the spinner, the empty message or the list,
        // and scrolls only inside itself.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, Color.Gray),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Cabecera solo en modo tabla; las tarjetas compactas no usan encabezado.
            if (!usarTarjetasCompactas) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFE0E4E8))
                        .padding(horizontal = 4.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The header weights add up to 1.00 (0.14 + 0.35 + 0.14 + 0.08 + 0.08 + 0.09 +
                    // 0.12). They must match the cell weights in the table rows below, or the
                    // headers will drift out of line with their columns.
                    HeaderCelda("Lote", 0.14f, metrics.fontTablaHeader)
                    HeaderCelda("Artículo", 0.35f, metrics.fontTablaHeader)
                    HeaderCelda("Fecha", 0.14f, metrics.fontTablaHeader, TextAlign.Center)
                    HeaderCelda("Uds.", 0.08f, metrics.fontTablaHeader, TextAlign.End)
                    HeaderCelda("Pes.", 0.08f, metrics.fontTablaHeader, TextAlign.End)
                    HeaderCelda("Peso", 0.09f, metrics.fontTablaHeader, TextAlign.End)
                    HeaderCelda("Formato", 0.12f, metrics.fontTablaHeader)
                }
                HorizontalDivider(color = Color.Gray)
            }

            // Loading is checked first, so a reload shows the spinner even when an older list is
            // still held in lotes.
            if (cargandoBD.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (lotes.value.isEmpty()) {
                Box(modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp), contentAlignment = Alignment.Center) {
                    Text("No hay lotes pendientes de pesado en este momento.", color = Color.DarkGray, fontWeight = FontWeight.Bold, fontSize = metrics.fontBotonFinalizar, textAlign = TextAlign.Center)
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // LazyColumn requires unique keys and throws if two lots share an
                    // idStockEnvasado. Keying by that id also keeps each item's state with its lot
                    // when the list is reordered after a refresh.
                    items(lotes.value, key = { it.idStockEnvasado }) { fila ->
                        // This is false when there is no active lot.
                        val loteSeleccionado = loteActivo.value && idStock.intValue == fila.idStockEnvasado
                        // Worked case: with armado false, an active lot and idStock 7, row 7 is
                        // blue and tappable while row 8 is grey and locked. With armado false and
                        // no active lot, every row is locked.
                        val puedeSeleccionarLote = armado.value || loteSeleccionado
                        // While armado is false (an article is still on the plate), only the row
                        // matching the active lot can be tapped. Every other row gets the grey
                        // background and the "Bloqueado" note.
                        // Picking a lot activates it through activarLote, which loads its values,
                        // counts its weighings in the database and hides the panel.
                        val alPulsarLote: () -> Unit = ActivarLoteHandler(
                            fila, config, scope, alarmaActiva, idStock, idLote, idArticulo, codigoLote,
                            nombreArticulo, formatoLote, pesoArticuloRaw, unidadesTeoricas, textoUltima,
                            loteActivo, pesoTeoricoKg, pesadasOK, rechazadas, estadoSemaforo, textoEstado,
                            detalleEstado, mostrarPanelLotes, pesoNetoKg, armado
                        )
                        // Formatted with three decimals in the device locale, so the same value
                        // can read "1.250" or "1,250" depending on the locale. The number is
                        // whatever pesoArticuloEnKg returns for the row's raw theoretical weight
                        // under the current config.
                        val pesoFila = String.format(Locale.getDefault(), "%.3f", pesoArticuloEnKg(fila.pesoTeoricoRaw, config.value))
                        // Selection wins over lockability, so the active lot stays blue even while
                        // the rest are locked.
                        val fondoBase = when { loteSeleccionado -> AzulProdCra; puedeSeleccionarLote -> Color.White; else -> Color(0xFFE0E0E0) }
                        // Background and clickable sit before the padding, so the colour and the
                        // tap target cover the padded area as well as the content. Locked rows
                        // ignore taps but are still drawn.
                        val filaModifier = Modifier
                            .fillMaxWidth()
                            .background(fondoBase)
                            .border(1.dp, if (loteSeleccionado) AzulProdCra else Color(0xFFE0E0E0))
                            .clickable(enabled = puedeSeleccionarLote, onClick = alPulsarLote)
                            .then(if (usarTarjetasCompactas) Modifier.padding(10.dp) else Modifier.padding(horizontal = 4.dp, vertical = 5.dp))
                        // The compact card shows the same fields as a table row, spread over four
                        // lines, and gives the article name two lines instead of one.
                        if (usarTarjetasCompactas) {
                            Column(modifier = filaModifier) {
                                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    // Every text on the selected entry switches to light colours
                                    // so it stays readable on the blue background.
                                    Text("Lote: ${fila.codigoAntiguo}", color = if (loteSeleccionado) Color.White else Color.Black, fontWeight = FontWeight.ExtraBold, fontSize = metrics.fontTablaCelda, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(fila.formato, color = if (loteSeleccionado) Color.White else Color.DarkGray, fontWeight = FontWeight.Bold, fontSize = metrics.fontTablaCelda, modifier = Modifier.padding(start = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                Text(fila.articulo, color = if (loteSeleccionado) Color.White else Color.Black, fontWeight = FontWeight.Bold, fontSize = metrics.fontTablaCelda, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
                                Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text("Fecha: ${fila.fechaLote}", color = if (loteSeleccionado) Color.White else Color.DarkGray, fontWeight = FontWeight.SemiBold, fontSize = metrics.fontTablaCelda, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text("Peso: $pesoFila kg", color = if (loteSeleccionado) AmbarTitulo else Color.DarkGray, fontWeight = FontWeight.ExtraBold, fontSize = metrics.fontTablaCelda, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                Row(modifier = Modifier.fillMaxWidth().padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text("Uds: ${fila.cantidadProducida}", color = if (loteSeleccionado) Color.White else Color.Black, fontWeight = FontWeight.Bold, fontSize = metrics.fontTablaCelda, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text("Pes: ${fila.pesadasOk}", color = if (loteSeleccionado) VerdeOK else Color(0xFF1B5E20), fontWeight = FontWeight.ExtraBold, fontSize = metrics.fontTablaCelda, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                // In card mode the lock note sits inside the card, so it shares
                                // the card's grey background and padding. It shows whatever
                                // codigoLote currently holds.
                                if (!puedeSeleccionarLote) {
                                    Text("Bloqueado: lote activo ${codigoLote.value}", color = Color(0xFFB71C1C), fontWeight = FontWeight.ExtraBold, fontSize = metrics.fontTablaCelda, modifier = Modifier.padding(top = 4.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        } else {
                            // The cell weights here must match the header weights above for the
                            // columns to line up.
                            Row(modifier = filaModifier, verticalAlignment = Alignment.CenterVertically) {
                                Text(fila.codigoAntiguo, color = if (loteSeleccionado) Color.White else Color.Black, fontWeight = FontWeight.Bold, fontSize = metrics.fontTablaCelda, modifier = Modifier.weight(0.14f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(fila.articulo, color = if (loteSeleccionado) Color.White else Color.Black, fontWeight = FontWeight.Medium, fontSize = metrics.fontTablaCelda, modifier = Modifier.weight(0.35f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(fila.fechaLote, color = if (loteSeleccionado) Color.White else Color.Black, fontWeight = FontWeight.Normal, fontSize = metrics.fontTablaCelda, modifier = Modifier.weight(0.14f), textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("${fila.cantidadProducida}", color = if (loteSeleccionado) Color.White else Color.Black, fontWeight = FontWeight.Bold, fontSize = metrics.fontTablaCelda, modifier = Modifier.weight(0.08f), textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("${fila.pesadasOk}", color = if (loteSeleccionado) VerdeOK else Color(0xFF1B5E20), fontWeight = FontWeight.ExtraBold, fontSize = metrics.fontTablaCelda, modifier = Modifier.weight(0.08f), textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(pesoFila, color = if (loteSeleccionado) AmbarTitulo else Color.DarkGray, fontWeight = FontWeight.ExtraBold, fontSize = metrics.fontTablaCelda, modifier = Modifier.weight(0.09f), textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(fila.formato, color = if (loteSeleccionado) Color.White else Color.Black, fontWeight = FontWeight.Bold, fontSize = metrics.fontTablaCelda, modifier = Modifier.weight(0.12f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            // In table mode the lock note is a separate line after the row and
                            // outside filaModifier, so it is never tappable and keeps a white
                            // background under the grey row.
                            if (!puedeSeleccionarLote) Text("Bloqueado: lote activo ${codigoLote.value}", color = Color(0xFFB71C1C), fontSize = metrics.fontBarraEstado, fontWeight = FontWeight.ExtraBold, modifier = Modifier.fillMaxWidth().background(Color.White).padding(start = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Drawn after every entry in both layouts, locked or not.
                        HorizontalDivider(color = Color(0xFFD3D3D3))
                    }
                }
            }
        }

        // The gap keeps the refresh button apart from the bordered list area.
        Spacer(Modifier.height(metrics.gap))
        // The minimum height of 32.dp overrides a smaller metric value; for example, a header
        // height of 28.dp still gives a 32.dp button. The click starts a refresh through
        // refrescarLotes with the current config.value and two false flags.
        Button(
            onClick = { refrescarLotes(scope, config, cargandoBD, lotes, statusDB, statusDBOk, loteActivo, idStock, idLote, idArticulo, codigoLote, nombreArticulo, formatoLote, pesoTeoricoKg, pesoArticuloRaw, unidadesTeoricas, pesadasOK, rechazadas, textoUltima, estadoSemaforo, textoEstado, detalleEstado, alarmaActiva, mostrarPanelLotes, pesoNetoKg, armado, dialogoMensaje, config.value, false, false) },
            modifier = Modifier
                .fillMaxWidth()
                .height(metrics.altoBotonCabecera.coerceAtLeast(32.dp)),
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE8ECF0), contentColor = Color.Black),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) { Text("REFRESCAR LISTA DE LOTES", fontWeight = FontWeight.Bold, fontSize = metrics.fontBotonCabecera) }
    }
}

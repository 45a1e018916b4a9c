/*
 * Draws the whole weighing-station screen in Jetpack Compose from state holders that the caller
 * owns. Each read of a holder's value ties that part of the screen to it, so it is redrawn when
 * the value changes. Button handlers write back into the same holders. Sizes and font scales come
 * from the value that `calcularMetricas` returns for the enclosing box. The screen is built top to
 * bottom: a header, the lot data, four counters, a traffic light beside the weight display, an
 * optional simulator row, the finish-lot button, a lot drawer over the middle area, and a status
 * bar. A full-screen alarm layer is drawn last, over everything. The configuration, exit and
 * finish buttons only raise the flags `pedirPassword`, `confirmarSalir` and `confirmarFinalizar`;
 * no dialog is built here.
 */
package com.example.controlpesadolotes

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.OrientationEventListener
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

// --- COLORES DE ESTILO ---
private val ClrFondo = Color(0xFF262A30)
private val ClrCabecera = Color(0xFF181C20)
private val ClrPanel = Color(0xFF353A40)
private val ClrVerde = Color(0xFF00B050)
private val ClrVerdeLuz = Color(0xFF40FF00)
/**
 * The three `Off` colours are dark tones of the lamp hues, so unlit traffic-light lamps stay
 * visible as dim shapes instead of disappearing.
 */
private val ClrVerdeOff = Color(0xFF103A20)
private val ClrRojo = Color(0xFFE02020)
/**
 * `ClrRojoOscuro` is used only by the alarm layer, which switches between it and `ClrRojo` as
 * `parpadeoAlarma` flips, to make the screen blink.
 */
private val ClrRojoOscuro = Color(0xFF880000)
private val ClrRojoLuz = Color(0xFFFF3030)
private val ClrRojoOff = Color(0xFF401010)
private val ClrAmbar = Color(0xFFF0B000)
private val ClrAmbarOff = Color(0xFF403010)
private val ClrGris = Color(0xFF606060)

/**
 * Extension on `BoxWithConstraintsScope` so that `maxWidth` and `maxHeight` of the caller's box
 * are in reach and feed the layout metrics. Every parameter is a mutable state holder, plus the
 * scope, the activity and the scale manager. The function keeps no state of its own apart from two
 * remembered interaction sources.
 */
@Composable
fun BoxWithConstraintsScope.ControlPesadoAppContent(
    unidadesTeoricas: MutableIntState,
    pesadasOK: MutableIntState,
    scope: CoroutineScope,
    activity: Activity?,
    mostrarPanelLotes: MutableState<Boolean>,
    alarmaActiva: MutableState<Boolean>,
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
    rechazadas: MutableIntState,
    textoUltima: MutableState<String>,
    estadoSemaforo: MutableState<EstadoSemaforo>,
    textoEstado: MutableState<String>,
    detalleEstado: MutableState<String>,
    pesoNetoKg: MutableDoubleState,
    armado: MutableState<Boolean>,
    dialogoMensaje: MutableState<String?>,
    pedirPassword: MutableState<Boolean>,
    confirmarSalir: MutableState<Boolean>,
    pesoBrutoKg: MutableDoubleState,
    pesoEstable: MutableState<Boolean>,
    basculaManager: BasculaManager,
    simTexto: MutableState<String>,
    confirmarFinalizar: MutableState<Boolean>,
    statusCom: MutableState<String>,
    statusComOk: MutableState<Boolean>,
    parpadeoAlarma: MutableState<Boolean>,
    textoAlarma: MutableState<String>,
) {
    // ====================================================================
    // GEOMETRÍA ADAPTATIVA — derivada del tamaño real de la pantalla
    // ====================================================================
    val m = calcularMetricas(maxWidth, maxHeight)

    // Units still pending, kept at zero or above so over-production never shows a negative count.
    // For example, 100 theoretical and 103 correct gives -3, which is shown as 0. The same value
    // also decides the pending card's colour.
    val faltantes = (unidadesTeoricas.intValue - pesadasOK.intValue).coerceAtLeast(0)

    // The root `Box` stacks its children in order: first the main column, then the alarm layer
    // when it is active, which covers the column completely.
    Box(modifier = Modifier.fillMaxSize().background(ClrFondo), contentAlignment = Alignment.TopStart) {
        // Vertical split of the screen: the header and the status bar have fixed heights from `m`,
        // and the middle box takes all remaining height through `weight(1f)`.
        Column(modifier = Modifier.fillMaxSize()) {

            // ───────────────────────────────────────────────────────────
            // 1. CABECERA — responsiva: compacta en móvil
            // ───────────────────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth().height(m.altoCabecera).background(ClrCabecera)
                    .padding(horizontal = m.padGeneral, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Lot-menu button. Its colour turns amber while the drawer is open, so it also
                // shows the drawer's state.
                Button(
                    onClick = {
                        if (!alarmaActiva.value) {
                            // The toggle is ignored while an alarm is active. `refrescarLotes` is
                            // called only when the flip has just opened the drawer; closing it
                            // triggers no refresh.
                            mostrarPanelLotes.value = !mostrarPanelLotes.value
                            if (mostrarPanelLotes.value) refrescarLotes(
                                scope, config, cargandoBD, lotes, statusDB, statusDBOk, loteActivo,
                                idStock, idLote, idArticulo, codigoLote, nombreArticulo, formatoLote,
                                pesoTeoricoKg, pesoArticuloRaw, unidadesTeoricas, pesadasOK,
                                rechazadas, textoUltima, estadoSemaforo, textoEstado, detalleEstado,
                                alarmaActiva, mostrarPanelLotes, pesoNetoKg, armado, dialogoMensaje,
                                config.value, false, false,
                            )
                        }
                    },
                    modifier = Modifier.height(m.altoBotonCabecera).padding(end = if (m.esMovil) 4.dp else 8.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (mostrarPanelLotes.value) ClrAmbar else Color(0xFFE8ECF0),
                        contentColor = Color.Black,
                    ),
                    contentPadding = PaddingValues(horizontal = if (m.esMovil) 6.dp else 10.dp, vertical = 0.dp),
                ) {
                    // The button's label is built by `menuLotesLabel` from the drawer flag, the
                    // lot list and the metrics.
                    menuLotesLabel(mostrarPanelLotes, lotes, m)
                }

                // `weight(1f)` gives the title whatever width the four buttons leave. Narrow
                // layouts use the shorter text, and anything still too long is cut with an
                // ellipsis.
                Text(
                    text = if (m.esEstrecho) "CONTROL DE PESADO" else "CONTROL DE PESADO DE LOTES",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = m.fontTituloCabecera,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                // Rotate button. It does nothing when `activity` is null, because the orientation
                // request needs an `Activity`.
                Button(
                    onClick = {
                        activity?.let { act ->
                            // Gira a la orientación contraria a la actual
                            act.requestedOrientation = if (m.esVertical) {
                                // `m.esVertical` is the value from the last composition. Portrait
                                // switches to sensor landscape and anything else to sensor
                                // portrait, so either of the two landscape or portrait directions
                                // can be used.
                                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            } else {
                                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            }
                            // The forced orientation is released once the device itself has
                            // turned a quarter from where it stood at the click, so the sensor can
                            // rotate the screen again later. On a stand that never moves, the
                            // screen stays in the orientation the button chose. The listener is
                            // disabled once it has released the lock, or when this screen's scope
                            // ends.
                            scope.launch {
                                // The coroutine's own job is captured so that the listener
                                // callback can end this coroutine once it has released the lock.
                                val escucha = coroutineContext.job
                                // The anonymous listener keeps the quarter-turn it first saw in
                                // `inicial`, and compares every later reading with it.
                                val sensor = object : OrientationEventListener(act) {
                                    // -1 means "no valid reading yet". Valid quarters are 0–3, so
                                    // the `inicial < 0` test below can tell the two apart.
                                    var inicial = -1
                                    override fun onOrientationChanged(grados: Int) {
                                        // `ORIENTATION_UNKNOWN` is reported when the device lies
                                        // flat. Skipping it keeps a flat device from being taken
                                        // as the reference or as a turn.
                                        if (grados == ORIENTATION_UNKNOWN) return
                                        // Rounds the angle to the nearest quarter-turn. For
                                        // example, 100° gives 145/90 = 1, 260° gives 305/90 = 3,
                                        // and 350° gives 395/90 = 4, which `% 4` folds back to 0
                                        // together with angles near 0°.
                                        val cuarto = ((grados + 45) / 90) % 4
                                        // The first valid reading becomes the reference. An odd
                                        // difference means the device has turned 90° or 270° from
                                        // it; a difference of 2, meaning upside down, does not
                                        // release the lock. With a reference of 0, a reading of 3
                                        // gives -3 % 2 = -1, which is still non-zero and so counts
                                        // as a turn.
                                        if (inicial < 0) inicial = cuarto
                                        else if ((cuarto - inicial) % 2 != 0) {
                                            // `SCREEN_ORIENTATION_SENSOR` lifts the forced
                                            // orientation, so that the sensor decides the rotation
                                            // from here on.
                                            act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                                            // Cancelling the captured job makes
                                            // `awaitCancellation` below throw, which runs the
                                            // `finally` block that disables the listener.
                                            escucha.cancel()
                                        }
                                    }
                                }
                                // The listener receives callbacks only after `enable()`. Until
                                // then, no reference quarter is recorded.
                                sensor.enable()
                                // Suspends until the job is cancelled, either by the release above
                                // or when `scope` itself ends; the `finally` block disables the
                                // listener in both cases. Every click launches a new coroutine
                                // with its own listener, and each one stops on its own terms.
                                try { awaitCancellation() } finally { sensor.disable() }
                            }
                        }
                    },
                    modifier = Modifier.height(m.altoBotonCabecera).padding(end = if (m.esMovil) 4.dp else 6.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE8ECF0), contentColor = Color.Black),
                    contentPadding = PaddingValues(horizontal = if (m.esMovil) 6.dp else 8.dp, vertical = 0.dp),
                ) {
                    // Narrow layouts show only the icon, so the header row still fits.
                    Text(
                        if (m.esEstrecho) "🔄" else "🔄 GIRAR",
                        fontWeight = FontWeight.Bold,
                        fontSize = m.fontBotonCabecera,
                        maxLines = 1,
                    )
                }
                // Only raises `pedirPassword`. Nothing else about the scale configuration happens
                // in this handler.
                Button(
                    onClick = { pedirPassword.value = true },
                    modifier = Modifier.height(m.altoBotonCabecera).padding(end = if (m.esMovil) 4.dp else 6.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE8ECF0), contentColor = Color.Black),
                    contentPadding = PaddingValues(horizontal = if (m.esMovil) 6.dp else 10.dp, vertical = 0.dp),
                ) {
                    // `m.esMovil` chooses the short label, and the font size comes from the shared
                    // header metric.
                    Text(if (m.esMovil) "CONFIG." else "CONFIG. BÁSCULA", fontWeight = FontWeight.Bold, fontSize = m.fontBotonCabecera, maxLines = 1)
                }
                // Only raises `confirmarSalir`; the app is not closed from here.
                Button(
                    onClick = { confirmarSalir.value = true },
                    modifier = Modifier.height(m.altoBotonCabecera),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE8ECF0), contentColor = Color.Black),
                    contentPadding = PaddingValues(horizontal = if (m.esMovil) 6.dp else 10.dp, vertical = 0.dp),
                ) {
                    // Same font metric as the other header buttons, so all of them share one text
                    // size.
                    Text("SALIR", fontWeight = FontWeight.Bold, fontSize = m.fontBotonCabecera, maxLines = 1)
                }
            }

            // The middle box holds both the content column and the lot drawer. Because of that,
            // the drawer and its dark backdrop cover only this area and leave the header and
            // status bar visible.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // `m.padGeneral` applies to the content column only. The drawer, declared later in
                // the same box, is not inset by it.
                Column(modifier = Modifier.fillMaxSize().padding(m.padGeneral)) {

                    // ───────────────────────────────────────────────────────────
                    // 2. DATOS DEL LOTE — más alto cuando hay peso nominal
                    // ───────────────────────────────────────────────────────────
                    val tieneNominal = idStock.intValue != 0
                    // The panel height depends on whether `idStock` is non-zero. With `idStock` at
                    // 0 it shows only the "no lot" text, even if other lot fields still hold
                    // values.
                    BoxWithConstraints(
                        modifier = Modifier.fillMaxWidth()
                            .height(if (tieneNominal) m.altoInfoConNominal else m.altoInfoSinNominal)
                            .background(ClrPanel)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    ) {
                        // `Arrangement.Center` centres the three lot lines, or the single
                        // placeholder line, inside the fixed panel height.
                        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                            if (tieneNominal) {
                                // The article name is shown on one line and cut with an ellipsis,
                                // so the panel height never grows.
                                Text(nombreArticulo.value, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // Lot code and format share one line, separated by two spaces.
                                Text("${codigoLote.value}  ${formatoLote.value}", color = Color.LightGray, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The nominal weight is shown in kg with three decimals, and the
                                // tare in whole grams from `config.value.taraEnvaseGr`. The
                                // default locale picks the decimal separator. For example, 0.5 kg
                                // and 12.4 g give "Nominal: 0.500 kg  Tara: 12 g", with "0,500" in
                                // a comma locale.
                                Text(
                                    String.format(Locale.getDefault(), "Nominal: %.3f kg  Tara: %.0f g", pesoTeoricoKg.doubleValue, config.value.taraEnvaseGr),
                                    color = ClrAmbar,
                                    maxLines = 1,
                                )
                            } else {
                                // Shown whenever `idStock` is 0.
                                Text("SIN LOTE SELECCIONADO", color = Color.LightGray, fontWeight = FontWeight.Bold, maxLines = 1)
                            }
                        }
                    }

                    // SEPARADOR
                    Spacer(Modifier.height(m.gap))

                    // ───────────────────────────────────────────────────────────
                    // 3. CONTADORES (fila de 4 paneles)
                    // ───────────────────────────────────────────────────────────
                    val labelFabricadas = if (m.esEstrecho) "FABRICADAS" else "UDS. FABRICADAS"
                    // Narrow layouts use the short labels, so the four cards keep readable text.
                    val labelPesadas = if (m.esEstrecho) "CORRECTAS" else "PESADAS CORRECTAS"
                    // Pendientes en verde si el lote está completado, ámbar si falta
                    val colorPendientes = if (loteActivo.value && faltantes == 0) ClrVerde else ClrAmbar
                    // Four cards with equal `weight(1f)` share the width, with `m.gap` between
                    // them. The pending card turns green only when a lot is active and nothing is
                    // pending; with no active lot it stays amber, even at 0.
                    Row(
                        modifier = Modifier.fillMaxWidth().height(m.altoContadores),
                        horizontalArrangement = Arrangement.spacedBy(m.gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // UDS. FABRICADAS (blanco)
                        TarjetaContador(labelFabricadas, "${unidadesTeoricas.intValue}", Color.White, Modifier.weight(1f))
                        // PESADAS CORRECTAS (verde)
                        TarjetaContador(labelPesadas, "${pesadasOK.intValue}", ClrVerde, Modifier.weight(1f))
                        // RECHAZADAS (rojo)
                        TarjetaContador("RECHAZADAS", "${rechazadas.intValue}", ClrRojo, Modifier.weight(1f))
                        // PENDIENTES (dinámico verde/ámbar)
                        TarjetaContador("PENDIENTES", "$faltantes", colorPendientes, Modifier.weight(1f))
                    }

                    // SEPARADOR
                    Spacer(Modifier.height(m.gap))

                    // ───────────────────────────────────────────────────────────
                    // 4. ZONA PRINCIPAL: SEMÁFORO VERTICAL IZQUIERDA + VISOR Y ESTADO
                    // ───────────────────────────────────────────────────────────
                    Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        // Columna semáforo: ancho acotado, proporción fija
                        BoxWithConstraints(
                            modifier = Modifier.fillMaxHeight()
                                .widthIn(42.dp, 155.dp)
                                .aspectRatio(if (m.esEstrecho) 0.32f else 0.4f, matchHeightConstraintsFirst = true)
                                .background(Color(0xFF101215))
                                .padding(4.dp),
                        ) {
                            // Diámetro de luz: cabe a lo ancho y tres a lo alto
                            val diametro = min(maxWidth * 0.8f, (maxHeight - 10.dp) / 3.25f).coerceIn(18.dp, 86.dp)
                            // The lamp column's width follows its full height, at a ratio of 0.4
                            // (0.32 when narrow), bounded by 42–155 dp. Each lamp's diameter is
                            // the smaller of 80% of the inner width and a third of the height. For
                            // example, 50 × 300 dp gives min(40, 89.2), so 40 dp, kept within
                            // 18–86 dp. Red, amber and green are stacked top to bottom, and only
                            // the lamp matching `estadoSemaforo` is lit; `ESPERA` lights none of
                            // them.
                            Column(
                                modifier = Modifier.fillMaxSize(),
                                verticalArrangement = Arrangement.SpaceEvenly,
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Luz ROJA (arriba) — color según estado
                                LuzSemaforo(if (estadoSemaforo.value == EstadoSemaforo.ROJO) ClrRojoLuz else ClrRojoOff, diametro)
                                // Luz ÁMBAR (centro) — color según estado
                                LuzSemaforo(if (estadoSemaforo.value == EstadoSemaforo.AVISO) ClrAmbar else ClrAmbarOff, diametro)
                                // Luz VERDE (abajo) — color según estado
                                LuzSemaforo(if (estadoSemaforo.value == EstadoSemaforo.VERDE) ClrVerdeLuz else ClrVerdeOff, diametro)
                            }
                        }

                        // Horizontal gap between the traffic light and the display column, the
                        // same `m.gap` as the vertical gaps.
                        Spacer(Modifier.width(m.gap))

                        // Centro: visor de peso + banda de estado
                        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                            // True when either the detail text or the last-weighing text is
                            // non-blank. When true, the status band gets more height and a smaller
                            // main font.
                            val hayTextoExtra = !(detalleEstado.value.isBlank() && textoUltima.value.isBlank())
                            // The display and the status band split the column's height in a
                            // 0.72/0.28 ratio when there is extra text, and 0.77/0.23 when there
                            // is none, after the spacer between them.
                            val fraccionVisor = if (hayTextoExtra) 0.72f else 0.77f
                            val fraccionEstado = 1.0f - fraccionVisor

                            // Black weight display. Its own constraints give the font sizes below.
                            BoxWithConstraints(
                                modifier = Modifier.fillMaxWidth().weight(fraccionVisor).background(Color.Black)
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                            ) {
                                // The measured size is floored at 120 × 40 dp so that tiny layouts
                                // don't shrink the fonts to nothing. The weight font is the
                                // smaller of its width-based and height-based values. For example,
                                // 400 × 150 dp gives min(66, 72), so 66 sp, kept within 20–96 sp.
                                val wVisor = maxWidth.value.coerceAtLeast(120f)
                                val hVisor = maxHeight.value.coerceAtLeast(40f)
                                val fontPeso = minOf(0.165f * wVisor, 0.48f * hVisor).coerceIn(20f, 96f).sp
                                // Same method for the small lines. At 400 × 150 dp, min(16.8, 21)
                                // gives 16.8, which is capped at 15 sp.
                                val fontSub = minOf(0.042f * wVisor, 0.14f * hVisor).coerceIn(9f, 15f).sp
                                Box(modifier = Modifier.fillMaxSize()) {
                                    // The gross-weight line appears only when a positive container
                                    // tare is set.
                                    if (config.value.taraEnvaseGr > 0.0) {
                                        Text(
                                            String.format(Locale.getDefault(), "Bruto: %.3f kg", pesoBrutoKg.doubleValue),
                                            modifier = Modifier.align(Alignment.TopEnd),
                                            color = Color.Gray,
                                            fontSize = fontSub,
                                            maxLines = 1,
                                        )
                                    }
                                    // Net weight with three decimals in the default locale. The
                                    // monospaced font keeps every digit the same width, so the
                                    // text does not shift as the value changes.
                                    Text(
                                        String.format(Locale.getDefault(), "%.3f kg", pesoNetoKg.doubleValue),
                                        modifier = Modifier.align(Alignment.Center),
                                        color = ClrVerdeLuz,
                                        fontSize = fontPeso,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace,
                                        maxLines = 1,
                                    )
                                    // Stability indicator at the bottom centre, green when
                                    // `pesoEstable` is true and amber otherwise.
                                    Text(
                                        if (pesoEstable.value) "●  ESTABLE" else "○  EN MOVIMIENTO",
                                        modifier = Modifier.align(Alignment.BottomCenter),
                                        color = if (pesoEstable.value) ClrVerdeLuz else ClrAmbar,
                                        fontSize = fontSub,
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 1,
                                    )
                                }
                            }

                            // Vertical gap between the display and the status band. It takes
                            // height before the two weights are shared out.
                            Spacer(Modifier.height(m.gap))

                            // Banda de estado con color dinámico
                            val fondoEstado = when (estadoSemaforo.value) {
                                // This `when` is used as a value without an `else`, so it must
                                // cover every `EstadoSemaforo` constant; adding a constant stops
                                // compilation until a colour is given here. `AVISO` uses a darker
                                // amber than the lamp, so white text stays readable.
                                EstadoSemaforo.VERDE -> ClrVerde
                                EstadoSemaforo.ROJO -> ClrRojo
                                EstadoSemaforo.AVISO -> Color(0xFF907000)
                                EstadoSemaforo.ESPERA -> ClrGris
                            }
                            // The status band, coloured by state. Its own constraints size its
                            // three text lines.
                            BoxWithConstraints(
                                modifier = Modifier.fillMaxWidth().weight(fraccionEstado).background(fondoEstado)
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                            ) {
                                // Floors of 120 × 24 dp keep the fonts usable in a squeezed band.
                                // The main line's height factor drops to 0.34 when extra lines are
                                // shown. For example, at 400 × 50 dp it gives min(22.4, 17), so 17
                                // sp, against 22.4 sp with no extra text.
                                val wEst = maxWidth.value.coerceAtLeast(120f)
                                val hEst = maxHeight.value.coerceAtLeast(24f)
                                val fontPrincipal = minOf(0.056f * wEst, (if (hayTextoExtra) 0.34f else 0.48f) * hEst).coerceIn(10.5f, 24f).sp
                                // Detail font: 4% of the width or 25% of the height, whichever is
                                // smaller, kept within 9–15 sp.
                                val fontDetalle = minOf(0.04f * wEst, 0.25f * hEst).coerceIn(9f, 15f).sp
                                // Font for the last-weighing line, the smallest of the three, kept
                                // within 8–12 sp.
                                val fontUltima = minOf(0.034f * wEst, 0.2f * hEst).coerceIn(8f, 12f).sp
                                Column(
                                    modifier = Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // The main status line is always drawn, even when blank, and
                                    // cut with an ellipsis to one line.
                                    Text(textoEstado.value, color = Color.White, fontSize = fontPrincipal, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // Drawn only when non-blank, so empty detail text takes no
                                    // height.
                                    if (detalleEstado.value.isNotBlank()) {
                                        Text(detalleEstado.value, color = Color.White, fontSize = fontDetalle, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                    // The last-weighing line follows the same rule, and only
                                    // non-blank text is shown.
                                    if (textoUltima.value.isNotBlank()) {
                                        Text(textoUltima.value, color = Color.White, fontSize = fontUltima, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                    }

                    // ───────────────────────────────────────────────────────────
                    // 5. SIMULADOR DE BÁSCULA (solo en modo simulado)
                    // ───────────────────────────────────────────────────────────
                    if (config.value.modoConexion == ModoConexion.SIMULADO) {
                        // The simulator row, with its leading gap, exists only while the
                        // connection mode is `SIMULADO`. In other modes the space goes to the main
                        // area.
                        Spacer(Modifier.height(m.gap))
                        // The simulator font is 30% of the row height. For example, a 36 dp row
                        // gives 10.8 sp, kept within 9–12.5 sp.
                        val fontSim = (m.altoSimulador.value * 0.3f).coerceIn(9f, 12.5f).sp
                        // Controls are 5 dp shorter than the row, but never under 22 dp.
                        val altoControl = (m.altoSimulador - 5.dp).coerceAtLeast(22.dp)
                        Row(
                            modifier = Modifier.fillMaxWidth().height(m.altoSimulador).background(Color(0xFF204050))
                                .padding(horizontal = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The narrow label drops the unit to make room for the input box.
                            Text(
                                if (m.esEstrecho) "SIM:" else "SIM (kg):",
                                color = Color.Yellow,
                                fontSize = fontSim,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                            )
                            // Fixed-width input box, narrower in narrow layouts, with the text
                            // field placed at its left.
                            Box(
                                modifier = Modifier.width(if (m.esEstrecho) 58.dp else 76.dp).height(altoControl)
                                    .background(Color(0xFF101820), RoundedCornerShape(4.dp))
                                    .border(1.dp, Color.Gray, RoundedCornerShape(4.dp))
                                    .padding(horizontal = 5.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // The field only stores the raw text in `simTexto`. Nothing is
                                // parsed or sent to the scale until PONER is pressed.
                                BasicTextField(
                                    value = simTexto.value,
                                    onValueChange = { simTexto.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    textStyle = TextStyle(
                                        color = Color.White,
                                        fontSize = fontSim,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace,
                                    ),
                                    singleLine = true,
                                    cursorBrush = SolidColor(ClrAmbar),
                                )
                            }
                            // A comma is turned into a dot so that "1,25" parses as 1.25. Text
                            // that doesn't parse as a number is ignored, and the simulated weight
                            // is left unchanged.
                            Button(
                                onClick = {
                                    simTexto.value.replace(',', '.').toDoubleOrNull()?.let { basculaManager.setPesoSimulado(it) }
                                },
                                modifier = Modifier.weight(1f).height(altoControl),
                                shape = RoundedCornerShape(4.dp),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                            ) {
                                Text("PONER", fontSize = fontSim, fontWeight = FontWeight.Bold, maxLines = 1)
                            }
                            // Sets the gross weight to nominal plus tare, converting the tare from
                            // grams to kg. For example, 0.5 kg + 12 g gives 0.512. It is written
                            // back with `Locale.US` so that the text always uses a dot and PONER
                            // can parse it.
                            Button(
                                onClick = {
                                    val peso = pesoTeoricoKg.doubleValue + config.value.taraEnvaseGr / 1000.0
                                    basculaManager.setPesoSimulado(peso)
                                    simTexto.value = String.format(Locale.US, "%.3f", peso)
                                },
                                modifier = Modifier.weight(1f).height(altoControl),
                                shape = RoundedCornerShape(4.dp),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                            ) {
                                Text("TEÓRICO", fontSize = fontSim, fontWeight = FontWeight.Bold, maxLines = 1)
                            }
                            // Only the nominal part is cut by 5%, and the tare is added in full.
                            // For example, 0.5 × 0.95 + 0.012 gives 0.487 kg.
                            Button(
                                onClick = {
                                    val peso = pesoTeoricoKg.doubleValue * 0.95 + config.value.taraEnvaseGr / 1000.0
                                    basculaManager.setPesoSimulado(peso)
                                    simTexto.value = String.format(Locale.US, "%.3f", peso)
                                },
                                modifier = Modifier.weight(0.8f).height(altoControl),
                                shape = RoundedCornerShape(4.dp),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                            ) {
                                Text("-5%", fontSize = fontSim, fontWeight = FontWeight.Bold, maxLines = 1)
                            }
                            // Sets the simulated weight to exactly zero and leaves the text field
                            // unchanged.
                            Button(
                                onClick = { basculaManager.setPesoSimulado(0.0) },
                                modifier = Modifier.weight(1f).height(altoControl),
                                shape = RoundedCornerShape(4.dp),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                            ) {
                                Text("RETIRAR", fontSize = fontSim, fontWeight = FontWeight.Bold, maxLines = 1)
                            }
                        }
                    }

                    // Gap above the finish button, present whether or not the simulator row is
                    // shown.
                    Spacer(Modifier.height(m.gap))

                    // ───────────────────────────────────────────────────────────
                    // 6. BOTÓN FINALIZAR LOTE
                    // ───────────────────────────────────────────────────────────
                    val puedeFinalizar = loteActivo.value && !alarmaActiva.value
                    // Enabled only while a lot is active and no alarm is showing. The click checks
                    // `loteActivo` again and only raises `confirmarFinalizar`.
                    Button(
                        onClick = { if (loteActivo.value) confirmarFinalizar.value = true },
                        modifier = Modifier.fillMaxWidth().height(m.altoBotonFinalizar),
                        enabled = puedeFinalizar,
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFE8ECF0),
                            contentColor = Color.Black,
                            disabledContainerColor = Color(0xFF454A50),
                            disabledContentColor = Color.LightGray,
                        ),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) {
                        // Shows the active lot's code, or a "no active lot" label, on one line cut
                        // with an ellipsis.
                        Text(
                            if (loteActivo.value) "FINALIZAR LOTE ${codigoLote.value}" else "SIN LOTE ACTIVO",
                            fontWeight = FontWeight.Bold,
                            fontSize = m.fontBotonCabecera,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // ───────────────────────────────────────────────────────────
                // 7. PANEL LATERAL DE LOTES
                // ───────────────────────────────────────────────────────────
                if (mostrarPanelLotes.value) {
                    // Fondo oscurecido: un toque fuera del panel lo cierra
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color(0x99000000))
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                // Tapping the dark backdrop closes the drawer without refreshing
                                // anything. The remembered interaction source, together with
                                // `indication = null`, suppresses the ripple.
                                mostrarPanelLotes.value = false
                            },
                    )
                    // The drawer is declared after the backdrop, so it is drawn above it. Its
                    // width is `m.fraccionAnchoDrawer` of the middle area. Its empty `clickable`
                    // absorbs taps, so that taps on the drawer never reach the backdrop and close
                    // it.
                    BoxWithConstraints(
                        modifier = Modifier.fillMaxHeight().fillMaxWidth(m.fraccionAnchoDrawer)
                            .background(Color(0xFF1E2228))
                            .border(1.dp, Color(0xFF555A62))
                            // Absorbe los toques para que no lleguen al fondo
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                            .padding(m.padGeneral),
                    ) {
                        // The drawer's contents come from `lotesBoxContent`, which receives the
                        // metrics and the same state holders as `refrescarLotes`.
                        lotesBoxContent(
                            m, scope, config, cargandoBD, lotes, statusDB, statusDBOk, loteActivo,
                            idStock, idLote, idArticulo, codigoLote, nombreArticulo, formatoLote,
                            pesoTeoricoKg, pesoArticuloRaw, unidadesTeoricas, pesadasOK, rechazadas,
                            textoUltima, estadoSemaforo, textoEstado, detalleEstado, alarmaActiva,
                            mostrarPanelLotes, pesoNetoKg, armado, dialogoMensaje,
                        )
                    }
                }
            }

            // ───────────────────────────────────────────────────────────
            // 8. BARRA DE ESTADO INFERIOR — dos zonas (COM izq + BD der)
            // ───────────────────────────────────────────────────────────
            Row(
                modifier = Modifier.height(m.altoBarraEstado).fillMaxWidth().background(ClrCabecera).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Zona COM — lado izquierdo, verde/rojo según estado
                Text(
                    statusCom.value,
                    modifier = Modifier.weight(1f),
                    color = if (statusComOk.value) ClrVerde else ClrRojo,
                    fontSize = m.fontBarraEstado,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Zona BD — lado derecho, verde/rojo segun estado
                Text(
                    statusDB.value,
                    color = if (statusDBOk.value) ClrVerde else ClrRojo,
                    fontSize = m.fontBarraEstado,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // ───────────────────────────────────────────────────────────
        // 9. OVERLAY ALARMA DE PESO INSUFICIENTE (Parpadeante)
        // ───────────────────────────────────────────────────────────
        if (alarmaActiva.value) {
            // The alarm layer fills the root box above everything else. Its colour flips between
            // dark and bright red with `parpadeoAlarma`, and the padding is smaller on phones.
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize()
                    .background(if (parpadeoAlarma.value) ClrRojoOscuro else ClrRojo)
                    .padding(if (m.esMovil) 12.dp else 28.dp),
            ) {
                // Each size is the smaller of a width-based and a height-based value, then
                // clamped. For example, at 800 × 400 dp the title gets min(52, 44), capped to 36
                // sp, and the body gets min(41.6, 34), capped to 32 sp.
                val fTitulo = minOf(maxWidth.value * 0.065f, maxHeight.value * 0.11f).coerceIn(18f, 36f).sp
                val fCuerpo = minOf(maxWidth.value * 0.052f, maxHeight.value * 0.085f).coerceIn(14f, 32f).sp
                // Button height is 17% of the layer, kept within 42–90 dp; at 400 dp it comes to
                // 68 dp. At the same size the button font gets min(36, 26), which is capped to 22
                // sp.
                val altoBtn = (maxHeight * 0.17f).coerceIn(42.dp, 90.dp)
                val fBtn = minOf(maxWidth.value * 0.045f, maxHeight.value * 0.065f).coerceIn(13f, 22f).sp
                // `SpaceBetween` pins the title to the top and the button to the bottom, with the
                // alarm text between them.
                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally) {
                    // Fixed title; unlike the body text, it has no line limit.
                    Text(
                        "¡ALARMA DE PESO INSUFICIENTE!",
                        color = Color.Yellow,
                        fontSize = fTitulo,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    // The alarm text has no line limit. Line spacing is set to 1.25 times the body
                    // font, so that multi-line messages don't crowd together.
                    Text(
                        textoAlarma.value,
                        color = Color.White,
                        fontSize = fCuerpo,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        lineHeight = (fCuerpo.value * 1.25f).sp,
                    )
                    // Acknowledging clears the alarm flag and stops the siren, then picks the next
                    // state from the weight still on the plate. The net weight in grams is
                    // compared with `umbralCeroGr`. For example, with a threshold of 5 g, 0.004 kg
                    // gives 4 g, which is below it, so the state becomes `ESPERA`; 0.050 kg gives
                    // 50 g, so the state becomes `AVISO`.
                    Button(
                        onClick = {
                            alarmaActiva.value = false
                            AlarmaAudio.detenerSirena()
                            // Si queda peso en el plato, hay que retirar antes la pieza rechazada.
                            if (pesoNetoKg.value * 1000.0 >= config.value.umbralCeroGr) {
                                // Amber state, asking for the rejected piece to be removed from
                                // the plate.
                                estadoSemaforo.value = EstadoSemaforo.AVISO
                                textoEstado.value = "VACÍE EL PLATO"
                                detalleEstado.value = "Retire el artículo rechazado de la báscula"
                            } else {
                                // Plato vacío ya: pasamos directo a esperar la colocación.
                                estadoSemaforo.value = EstadoSemaforo.ESPERA
                                // Grey waiting state, the same one shown while waiting for a
                                // stable weight.
                                textoEstado.value = "COLOQUE EL ARTÍCULO"
                                detalleEstado.value = "Esperando peso estable..."
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(altoBtn),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                    ) {
                        // The long acknowledge label may wrap to two lines before it is cut with
                        // an ellipsis.
                        Text(
                            "ARTÍCULO RETIRADO Y DESECHADO (ACEPTAR)",
                            fontSize = fBtn,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }

    }
}

/*
 * Builds the full-screen Compose content for editing the scale connection, the weight-control
 * rules and the database settings. Every editable value lives in a MutableState owned by the
 * caller. BoxWithConstraints measures the free space and picks the layout: two side-by-side
 * scrolling columns on wide screens, one scrolling column otherwise. Padding, fonts and buttons
 * shrink when either dimension is short. SeccionComunicacionYBD and SeccionReglasYDiagnostico
 * receive the same state holders, so a value typed in one is what the other and the save action
 * read. Cancel only calls onDismiss; save passes the states to guardarConfig and forwards the
 * resulting PesadoConfig to onGuardar.
 */
package com.example.controlpesadolotes

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Fondo sólido del diálogo (gris oscuro). */
private val ClrFondo = Color(0xFF262A30)

/**
 * Contenido a pantalla completa de la configuraci\u00f3n de b\u00e1scula, control de peso y BD.
 *
 * Las secciones ocupan el espacio libre con [weight] y tienen su propio scroll;
 * los botones quedan siempre al fondo.
 */
@Composable
fun configBasculaDialogContent(
    listaUsb: List<Pair<String, String>>,
    listaBt: List<Pair<String, String>>,
    modoConexion: MutableState<ModoConexion>,
    btAddress: MutableState<String>,
    tcpHost: MutableState<String>,
    tcpPort: MutableState<String>,
    baudRate: MutableState<String>,
    dataBits: MutableState<String>,
    comandoHex: MutableState<String>,
    intervaloMs: MutableState<String>,
    dbServer: MutableState<String>,
    dbPort: MutableState<String>,
    dbDatabase: MutableState<String>,
    dbUser: MutableState<String>,
    dbPassword: MutableState<String>,
    claveAdmin: MutableState<String>,
    unidadArticulo: MutableState<UnidadPeso>,
    toleranciaPorc: MutableState<String>,
    taraEnvaseGr: MutableState<String>,
    pesoMinimoGr: MutableState<String>,
    umbralCeroGr: MutableState<String>,
    muestrasEstables: MutableState<String>,
    toleranciaEstableGr: MutableState<String>,
    sonidoActivo: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    probando: MutableState<Boolean>,
    usbDeviceName: MutableState<String>,
    paridad: MutableIntState,
    stopBits: MutableIntState,
    unidadTrama: MutableState<UnidadPeso>,
    logDiagnostico: MutableState<String>,
    onDismiss: () -> Unit,
    onGuardar: (PesadoConfig) -> Unit,
) {
    // systemBarsPadding is applied before the constraints are read, so maxWidth and maxHeight
    // below exclude the status and navigation bars.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        contentAlignment = Alignment.Center,
    ) {
        val altoPantalla = maxHeight
        val anchoPantalla = maxWidth
        // Two columns need at least 720 dp of width. For example, an 800 dp wide screen gets two
        // columns and a 400 dp wide one gets one.
        val usarDosColumnas = anchoPantalla >= 720.dp
        // Compact mode depends on the shorter side, not on the column choice. A 760 x 360 dp
        // landscape phone gets two columns and compact sizing, because its height is under 480 dp.
        val esCompacto = altoPantalla < 480.dp || anchoPantalla < 480.dp

        // The card fills 96% of the measured box in each direction. The remaining 4% shows the
        // centred box behind it as a margin.
        Surface(
            modifier = Modifier.fillMaxWidth(0.96f).fillMaxHeight(0.96f),
            shape = RoundedCornerShape(8.dp),
            color = ClrFondo,
        ) {
            // The title, spacers and footer keep their natural height. Only the weighted section
            // area below stretches, and this is what pins the buttons to the bottom edge.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (esCompacto) 8.dp else 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Título en una sola línea; se recorta con puntos suspensivos.
                Text(
                    text = "Configuraci\u00f3n de b\u00e1scula, control de peso y BD (ControlPesado.cfg cifrado)",
                    color = Color.White,
                    fontSize = if (esCompacto) 13.sp else 16.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
                // Without this spacer, the title would touch the first row of controls.
                Spacer(modifier = Modifier.height(6.dp))
                // Dos columnas: comunicación+BD a la izquierda y reglas/pruebas a la derecha.
                // Ambas columnas tienen su propio scroll para evitar sobreposición de controles.
                if (usarDosColumnas) {
                    // weight(1f) gives this row all the height left after the title, spacers and
                    // footer. Each inner column then scrolls within that height, not the whole
                    // card.
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each column has its own rememberScrollState, so scrolling one side
                        // leaves the other where it was. The end padding sits inside the scrolled
                        // content, between the two halves.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .verticalScroll(rememberScrollState())
                                .padding(end = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The communication and database fields edit the caller's states in
                            // place. usbDeviceName, paridad, stopBits and unidadTrama are not
                            // passed here; only the right-hand section and the save action receive
                            // them.
                            SeccionComunicacionYBD(
                                listaUsb = listaUsb, listaBt = listaBt, modoConexion = modoConexion,
                                btAddress = btAddress, tcpHost = tcpHost, tcpPort = tcpPort,
                                baudRate = baudRate, dataBits = dataBits, comandoHex = comandoHex,
                                intervaloMs = intervaloMs, dbServer = dbServer, dbPort = dbPort,
                                dbDatabase = dbDatabase, dbUser = dbUser, dbPassword = dbPassword,
                                claveAdmin = claveAdmin,
                            )
                        }
                        // This mirrors the left column, with padding on the start side so the gap
                        // between the halves is 16 dp in total.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .verticalScroll(rememberScrollState())
                                .padding(start = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Besides the weight rules, this section receives the same connection
                            // and database state holders as the left column, plus scope, context,
                            // probando and logDiagnostico. Whatever it runs with them uses the
                            // values currently entered, not the saved ones.
                            SeccionReglasYDiagnostico(
                                unidadArticulo = unidadArticulo,
                                toleranciaPorc = toleranciaPorc,
                                taraEnvaseGr = taraEnvaseGr,
                                pesoMinimoGr = pesoMinimoGr,
                                umbralCeroGr = umbralCeroGr,
                                muestrasEstables = muestrasEstables,
                                toleranciaEstableGr = toleranciaEstableGr,
                                sonidoActivo = sonidoActivo,
                                scope = scope,
                                context = context,
                                probando = probando,
                                dbServer = dbServer,
                                dbPort = dbPort,
                                dbDatabase = dbDatabase,
                                dbUser = dbUser,
                                dbPassword = dbPassword,
                                modoConexion = modoConexion,
                                usbDeviceName = usbDeviceName,
                                btAddress = btAddress,
                                tcpHost = tcpHost,
                                tcpPort = tcpPort,
                                baudRate = baudRate,
                                dataBits = dataBits,
                                paridad = paridad,
                                stopBits = stopBits,
                                comandoHex = comandoHex,
                                intervaloMs = intervaloMs,
                                unidadTrama = unidadTrama,
                                logDiagnostico = logDiagnostico,
                            )
                        }
                    }
                } else {
                    // Una sola columna con todo cuando no hay ancho para dos.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Single-column mode passes the same arguments as the left column of the
                        // wide layout. Only the surrounding scroll container differs.
                        SeccionComunicacionYBD(
                            listaUsb = listaUsb,
                            listaBt = listaBt,
                            modoConexion = modoConexion,
                            btAddress = btAddress,
                            tcpHost = tcpHost,
                            tcpPort = tcpPort,
                            baudRate = baudRate,
                            dataBits = dataBits,
                            comandoHex = comandoHex,
                            intervaloMs = intervaloMs,
                            dbServer = dbServer,
                            dbPort = dbPort,
                            dbDatabase = dbDatabase,
                            dbUser = dbUser,
                            dbPassword = dbPassword,
                            claveAdmin = claveAdmin,
                        )
                        // In one column the divider is the only visual boundary between the two
                        // sections, since they share a single scroll.
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color.Gray)
                        // This receives the same arguments as in the wide layout, so both layouts
                        // edit and test identical state.
                        SeccionReglasYDiagnostico(
                            unidadArticulo = unidadArticulo,
                            toleranciaPorc = toleranciaPorc,
                            taraEnvaseGr = taraEnvaseGr,
                            pesoMinimoGr = pesoMinimoGr,
                            umbralCeroGr = umbralCeroGr,
                            muestrasEstables = muestrasEstables,
                            toleranciaEstableGr = toleranciaEstableGr,
                            sonidoActivo = sonidoActivo,
                            scope = scope,
                            context = context,
                            probando = probando,
                            dbServer = dbServer,
                            dbPort = dbPort,
                            dbDatabase = dbDatabase,
                            dbUser = dbUser,
                            dbPassword = dbPassword,
                            modoConexion = modoConexion,
                            usbDeviceName = usbDeviceName,
                            btAddress = btAddress,
                            tcpHost = tcpHost,
                            tcpPort = tcpPort,
                            baudRate = baudRate,
                            dataBits = dataBits,
                            paridad = paridad,
                            stopBits = stopBits,
                            comandoHex = comandoHex,
                            intervaloMs = intervaloMs,
                            unidadTrama = unidadTrama,
                            logDiagnostico = logDiagnostico,
                        )
                    }
                }
                // Pie de botones siempre visible.
                Spacer(modifier = Modifier.height(6.dp))
                // Arrangement.End right-aligns the footer. It sits outside the weighted area, so
                // it stays visible however long the sections become.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel only calls onDismiss. It does not reset the MutableState values, so
                    // any edits remain in the caller's states.
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .height(if (esCompacto) 36.dp else 44.dp)
                            .padding(end = 8.dp),
                    ) {
                        Text("CANCELAR", fontSize = if (esCompacto) 12.sp else 14.sp, fontWeight = FontWeight.Bold)
                    }
                    // The remembered lambda captures the MutableState holders, not their values,
                    // so a click reads whatever is typed at that moment. It is rebuilt only when
                    // onGuardar changes. claveAdmin is not among guardarConfig's arguments: the
                    // callback copies the PesadoConfig it receives and sets claveAdmin from the
                    // current field before calling onGuardar.
                    val guardarAction = remember(onGuardar) {
                        { guardarConfig(
                            { onGuardar(it.copy(claveAdmin = claveAdmin.value)) },
                            dbServer, dbPort, dbDatabase, dbUser, dbPassword,
                            modoConexion, usbDeviceName, btAddress, tcpHost, tcpPort, baudRate, dataBits,
                            paridad, stopBits, comandoHex, intervaloMs, unidadTrama,
                            unidadArticulo, toleranciaPorc, taraEnvaseGr, pesoMinimoGr, umbralCeroGr,
                            muestrasEstables, toleranciaEstableGr, sonidoActivo,
                        ) }
                    }
                    // Save uses the remembered lambda directly, so recompositions caused by typing
                    // in the fields do not allocate a new click handler.
                    Button(
                        onClick = guardarAction,
                        modifier = Modifier.height(if (esCompacto) 36.dp else 44.dp),
                    ) {
                        // The button height and label size follow the same compact rule as Cancel,
                        // so both footer buttons keep matching sizes.
                        Text("GUARDAR", fontSize = if (esCompacto) 12.sp else 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

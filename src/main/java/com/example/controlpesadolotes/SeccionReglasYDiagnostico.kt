/*
 * Renders the weight-rule inputs and the live diagnostic panel as a flat run of composables with
 * no wrapping layout, so the caller decides how they stack. Every value shown or edited lives in a
 * MutableState supplied by the caller; this code only reads those holders and writes user edits
 * back into them, keeping no state of its own. The two diagnostic buttons hand the whole set of
 * holders, with the scope, to lanzarLecturaBascula or lanzarPruebaConexion. Output comes back
 * through logDiagnostico, which the black panel at the end displays, and the probando flag gates
 * both buttons.
 */
package com.example.controlpesadolotes

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Text color for the diagnostic log; only the log Text at the end uses it.
 */
private val ClrVerdeLuz = Color(0xFF40FF00)

/**
 * Heading color shared by the two numbered section titles.
 */
private val ClrAmbar = Color(0xFFF0B000)

/**
 * Sección del diálogo de configuración de la báscula: reglas de control de peso
 * y diagnóstico en vivo.
 */
@Composable
internal fun SeccionReglasYDiagnostico(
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
    dbServer: MutableState<String>,
    dbPort: MutableState<String>,
    dbDatabase: MutableState<String>,
    dbUser: MutableState<String>,
    dbPassword: MutableState<String>,
    modoConexion: MutableState<ModoConexion>,
    usbDeviceName: MutableState<String>,
    btAddress: MutableState<String>,
    tcpHost: MutableState<String>,
    tcpPort: MutableState<String>,
    baudRate: MutableState<String>,
    dataBits: MutableState<String>,
    paridad: MutableIntState,
    stopBits: MutableIntState,
    comandoHex: MutableState<String>,
    intervaloMs: MutableState<String>,
    unidadTrama: MutableState<UnidadPeso>,
    logDiagnostico: MutableState<String>
) {
    // 3. Reglas de control de peso -------------------------------------
    Text(
        "3. Reglas de control de peso",
        color = ClrAmbar,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
    // Unit selector for article weight: the two chips act as one choice because both read and
    // write the same unidadArticulo holder.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("Unidad peso art.:", color = Color.White, fontSize = 12.5.sp)
        // Selection is derived from the holder, not kept in the chip, so after a click on KG the
        // next recomposition shows KG selected and Gramos not; clicking an already selected chip
        // just writes the same value again.
        FilterChip(
            selected = unidadArticulo.value == UnidadPeso.KG,
            onClick = { unidadArticulo.value = UnidadPeso.KG },
            label = { Text("KG") }
        )
        FilterChip(
            selected = unidadArticulo.value == UnidadPeso.GRAMOS,
            onClick = { unidadArticulo.value = UnidadPeso.GRAMOS },
            label = { Text("Gramos") }
        )
    }
    // Each pair of fields shares a row, and weight(1f) on both splits the width left after the 8
    // dp gap equally, so a 328 dp row gives 160 dp per field.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Numeric rules are kept as raw text: onValueChange stores whatever is typed, including
        // empty or non-numeric input, and nothing here parses it, so conversion and validation
        // fall to whoever reads these holders.
        OutlinedTextField(
            value = toleranciaPorc.value,
            onValueChange = { toleranciaPorc.value = it },
            label = { Text("Tolerancia ±%") },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
        OutlinedTextField(
            value = taraEnvaseGr.value,
            onValueChange = { taraEnvaseGr.value = it },
            label = { Text("Tara/bulto (g)") },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
    }
    // Minimum weight and zero threshold are entered in grams, as their fixed labels state,
    // whatever unit the chips above select.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        OutlinedTextField(
            value = pesoMinimoGr.value,
            onValueChange = { pesoMinimoGr.value = it },
            label = { Text("Peso mínimo (g)") },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
        OutlinedTextField(
            value = umbralCeroGr.value,
            onValueChange = { umbralCeroGr.value = it },
            label = { Text("Umbral 0 (g)") },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Stability settings, a sample count and a gram tolerance, stored as unparsed text like
        // the fields above.
        OutlinedTextField(
            value = muestrasEstables.value,
            onValueChange = { muestrasEstables.value = it },
            label = { Text("Muestras estables (N)") },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
        OutlinedTextField(
            value = toleranciaEstableGr.value,
            onValueChange = { toleranciaEstableGr.value = it },
            label = { Text("Tolerancia estable (g)") },
            singleLine = true,
            modifier = Modifier.weight(1f)
        )
    }
    // Activa o desactiva los avisos sonoros.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox mirrors sonidoActivo directly and writes the new Boolean on toggle; the
        // Text beside it has no click handler, so only the box itself toggles.
        Checkbox(
            checked = sonidoActivo.value,
            onCheckedChange = { sonidoActivo.value = it }
        )
        Text(
            "Avisos sonoros (tono OK y sirena de rechazo)",
            color = Color.White,
            fontSize = 12.5.sp
        )
    }
    // Separates the rule inputs from the diagnostic controls, with 4 dp of padding above and below
    // the line.
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color.Gray)

    // 4. Diagnóstico en vivo -------------------------------------------
    Text(
        "4. Diagnóstico en vivo",
        color = ClrAmbar,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
    // Both buttons take equal width and share the same enabled rule, so while probando.value is
    // true neither can start another test.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The reading test receives every connection, frame and rule holder plus context and
        // probando. Because holders rather than plain values are passed, the callee can write
        // probando and logDiagnostico, and this composable then recomposes with the new button
        // state and log text.
        Button(
            enabled = !probando.value,
            onClick = {
                // Prueba el peso con los valores actuales del diálogo, sin guardarlos.
                // The config is built synchronously in onClick before the coroutine starts.
                // The measurement therefore uses the field values as they were at the moment
                // of the click, and edits made while it runs do not affect it.
                lanzarLecturaBascula(
                    scope,
                    dbServer,
                    dbPort,
                    dbDatabase,
                    dbUser,
                    dbPassword,
                    modoConexion,
                    usbDeviceName,
                    btAddress,
                    tcpHost,
                    tcpPort,
                    baudRate,
                    dataBits,
                    paridad,
                    stopBits,
                    comandoHex,
                    intervaloMs,
                    unidadTrama,
                    unidadArticulo,
                    toleranciaPorc,
                    taraEnvaseGr,
                    pesoMinimoGr,
                    umbralCeroGr,
                    muestrasEstables,
                    toleranciaEstableGr,
                    sonidoActivo,
                    probando,
                    logDiagnostico,
                    context
                )
            },
            modifier = Modifier.weight(1f)
        ) { Text("Probar peso ahora") }
        // Same argument list as the reading test except that no context is passed; it uses the
        // same probando flag, so starting either test disables both buttons.
        Button(
            enabled = !probando.value,
            onClick = {
                // Prueba de conexión a la base de datos, también sin guardar.
                // Each test resets probando only after its result is in the log. Both
                // buttons stay disabled until then, so only one diagnosis runs at a time.
                lanzarPruebaConexion(
                    scope,
                    dbServer,
                    dbPort,
                    dbDatabase,
                    dbUser,
                    dbPassword,
                    modoConexion,
                    usbDeviceName,
                    btAddress,
                    tcpHost,
                    tcpPort,
                    baudRate,
                    dataBits,
                    paridad,
                    stopBits,
                    comandoHex,
                    intervaloMs,
                    unidadTrama,
                    unidadArticulo,
                    toleranciaPorc,
                    taraEnvaseGr,
                    pesoMinimoGr,
                    umbralCeroGr,
                    muestrasEstables,
                    toleranciaEstableGr,
                    sonidoActivo,
                    probando,
                    logDiagnostico
                )
            },
            modifier = Modifier.weight(1f)
        ) { Text("Probar conexión BD") }
    }
    // Modifier order matters here: background fills the full 100 dp box before the border is
    // drawn, and padding comes last, so the 8 dp gap sits inside the border rather than outside
    // it.
    Box(
        modifier =
        Modifier
            .fillMaxWidth()
            .height(100.dp)
            .background(Color.Black)
            .border(1.dp, Color.Gray)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Shows logDiagnostico as it currently stands, and any write to that state by the launched
        // tests recomposes this Text. The height stays fixed at 100 dp whatever the log length,
        // since no scrolling is applied here.
        Text(
            logDiagnostico.value,
            color = ClrVerdeLuz,
            fontSize = 11.5.sp,
            fontFamily = FontFamily.Monospace
        )
    }
}

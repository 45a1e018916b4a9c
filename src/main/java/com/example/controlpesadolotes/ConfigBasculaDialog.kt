/*
 * Lets the user edit the scale and database settings in a dialog, starting from an existing
 * PesadoConfig. Each setting is copied into its own remembered state holder, and numeric values
 * are stored as their text. The available USB and Bluetooth devices are listed once. All holders,
 * the coroutine scope, the context and both callbacks are then handed to
 * configBasculaDialogContent, which edits them in place.
 */
package com.example.controlpesadolotes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Configuration dialog for the scale: keeps editable state for each setting,
// loads the available USB and Bluetooth devices, and shows the dialog content.
@Composable
internal fun ConfigBasculaDialog(
    configInicial: PesadoConfig,
    onDismiss: () -> Unit,
    onGuardar: (PesadoConfig) -> Unit
) {
    // The same context is used to list devices below and is also passed to the dialog content.
    val context = LocalContext.current
    // The scope is tied to this composition, so coroutines the content launches with it are
    // cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    // Without keys, remember reads configInicial only on first composition, so a new configInicial
    // does not reset fields while the dialog stays shown.
    val dbServer = remember { mutableStateOf(configInicial.dbServer) }
    // Numbers are held as their toString text so a text field can hold partial input, e.g. a port
    // of 1433 starts as "1433".
    val dbPort = remember { mutableStateOf(configInicial.dbPort.toString()) }
    val dbDatabase = remember { mutableStateOf(configInicial.dbDatabase) }
    val dbUser = remember { mutableStateOf(configInicial.dbUser) }
    val dbPassword = remember { mutableStateOf(configInicial.dbPassword) }
    val claveAdmin = remember { mutableStateOf(configInicial.claveAdmin) }
    val modoConexion = remember { mutableStateOf(configInicial.modoConexion) }
    val usbDeviceName = remember { mutableStateOf(configInicial.usbDeviceName) }
    val btAddress = remember { mutableStateOf(configInicial.btAddress) }
    val tcpHost = remember { mutableStateOf(configInicial.tcpHost) }
    val tcpPort = remember { mutableStateOf(configInicial.tcpPort.toString()) }
    val baudRate = remember { mutableStateOf(configInicial.baudRate.toString()) }
    val dataBits = remember { mutableStateOf(configInicial.dataBits.toString()) }
    // Parity and stop bits stay as Int state rather than text, using the primitive int holder.
    val paridad = remember { mutableIntStateOf(configInicial.paridad) }
    val stopBits = remember { mutableIntStateOf(configInicial.stopBits) }
    val comandoHex = remember { mutableStateOf(configInicial.comandoPeticionHex) }
    val intervaloMs = remember { mutableStateOf(configInicial.intervaloMs.toString()) }
    val unidadTrama = remember { mutableStateOf(configInicial.unidadTrama) }
    val unidadArticulo = remember { mutableStateOf(configInicial.unidadArticulo) }
    val toleranciaPorc = remember { mutableStateOf(configInicial.toleranciaPorc.toString()) }
    val taraEnvaseGr = remember { mutableStateOf(configInicial.taraEnvaseGr.toString()) }
    val pesoMinimoGr = remember { mutableStateOf(configInicial.pesoMinimoGr.toString()) }
    val umbralCeroGr = remember { mutableStateOf(configInicial.umbralCeroGr.toString()) }
    val muestrasEstables = remember { mutableStateOf(configInicial.muestrasEstables.toString()) }
    val toleranciaEstableGr = remember { mutableStateOf(configInicial.toleranciaEstableGr.toString()) }
    val sonidoActivo = remember { mutableStateOf(configInicial.sonidoActivo) }
    // The diagnostic log starts with a ready message, and the probando flag starts false before
    // any test runs.
    val logDiagnostico = remember { mutableStateOf("Listo para pruebas de báscula o base de datos.") }
    val probando = remember { mutableStateOf(false) }

    // Device lists are built once per composition, so a device connected while the dialog is open
    // appears only after it is reopened.
    val listaUsb = remember { listarDispositivosUsb(context) }
    val listaBt = remember { listarDispositivosBluetooth(context) }

    // Turning off the platform default width lets the content set its own dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Dialog body; receives the state holders so the fields can be edited in place
        configBasculaDialogContent(listaUsb, listaBt, modoConexion, btAddress, tcpHost, tcpPort, baudRate, dataBits, comandoHex, intervaloMs, dbServer, dbPort, dbDatabase, dbUser, dbPassword, claveAdmin, unidadArticulo, toleranciaPorc, taraEnvaseGr, pesoMinimoGr, umbralCeroGr, muestrasEstables, toleranciaEstableGr, sonidoActivo, scope, context, probando, usbDeviceName, paridad, stopBits, unidadTrama, logDiagnostico, onDismiss, onGuardar)
    }
}

/*
 * Hosts the weighing-control screen, keeping all lot, scale, alarm and dialog state as remembered
 * Compose state holders that it hands to helper functions, which read and write them. A single
 * BasculaManager forwards each scale reading to alRecibirPeso and each connection change to the
 * scale status text. A DisposableEffect starts the initial load and connection,
 * ControlPesadoAppContent draws the layout, and the flags pedirPassword, mostrarConfig,
 * confirmarFin, confirmarSalir and dialogoMsg decide which dialog is drawn on top. The helpers get
 * the holders rather than plain values, so their writes cause this function to recompose.
 */
package com.example.controlpesadolotes

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/**
 * Header color, also painted behind the whole screen by the outer BoxWithConstraints.
 */
private val ClrCabecera: Color = Color(0xFF181C20)

@Composable
fun ControlPesadoApp(onSalir: () -> Unit) {
    val ctx   = LocalContext.current
    // Null when the context is not an Activity; it is passed on to the content as is.
    val act   = ctx as? Activity
    val scope = rememberCoroutineScope()

    // ── Config + estado BD ────────────────────────────────────────
    val config         = remember { mutableStateOf(PesadoConfig.cargar(ctx)) }
    val lotes          = remember { mutableStateOf<List<LotePendiente>>(emptyList()) }
    val cargandoBD     = remember { mutableStateOf(false) }
    val statusDB       = remember { mutableStateOf("BD: conectando...") }
    val statusDBOk     = remember { mutableStateOf(false) }
    // ── Estado báscula ────────────────────────────────────────────
    val statusCom      = remember { mutableStateOf("Báscula: iniciando...") }
    val statusComOk    = remember { mutableStateOf(false) }
    // ── Panel lotes ───────────────────────────────────────────────
    val mostrarPL      = remember { mutableStateOf(false) }
    // ── Estado lote activo ────────────────────────────────────────
    val loteActivo     = remember { mutableStateOf(false) }
    // The three ids stay at 0 while no lot is active.
    val idStock        = remember { mutableIntStateOf(0) }
    val idLote         = remember { mutableIntStateOf(0) }
    val idArticulo     = remember { mutableIntStateOf(0) }
    val codigoLote     = remember { mutableStateOf("") }
    val nombreArticulo = remember { mutableStateOf("NINGÚN LOTE SELECCIONADO") }
    val formatoLote    = remember { mutableStateOf("") }
    val pesoTeoricoKg  = remember { mutableDoubleStateOf(0.0) }
    val pesoRawBD      = remember { mutableDoubleStateOf(0.0) }
    val unidadesTeoricas = remember { mutableIntStateOf(0) }
    val pesadasOK      = remember { mutableIntStateOf(0) }
    val rechazadas     = remember { mutableIntStateOf(0) }
    // ── Estado báscula derivado ───────────────────────────────────
    val pesoNetoKg     = remember { mutableDoubleStateOf(0.0) }
    val pesoBrutoKg    = remember { mutableDoubleStateOf(0.0) }
    val pesoEstable    = remember { mutableStateOf(false) }
    val armado         = remember { mutableStateOf(true) }
    val estadoSemaforo = remember { mutableStateOf(EstadoSemaforo.ESPERA) }
    // Initial prompt, shown until a lot is chosen from the lots panel.
    val textoEstado    = remember { mutableStateOf("PULSE \"☰ LOTES\" PARA SELECCIONAR LOTE") }
    val detalleEstado  = remember { mutableStateOf("") }
    val textoUltima    = remember { mutableStateOf("") }
    // ── Alarma ────────────────────────────────────────────────────
    val alarmaActiva   = remember { mutableStateOf(false) }
    val textoFlashAlarma = remember { mutableStateOf("") }
    val parpadeoAlarma = remember { mutableStateOf(false) }
    // ── Dialogs ───────────────────────────────────────────────────
    val pedirPassword  = remember { mutableStateOf(false) }
    val mostrarConfig  = remember { mutableStateOf(false) }
    val confirmarFin   = remember { mutableStateOf(false) }
    val confirmarSalir = remember { mutableStateOf(false) }
    val dialogoMsg     = remember { mutableStateOf<String?>(null) }

    // ── Simulador de peso ─────────────────────────────────────────
    val simTexto       = remember { mutableStateOf("1.000") }

    // ── Permisos Bluetooth ────────────────────────────────────────
    val btPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { }
    // Keyed on Unit, so it asks for the Bluetooth connect and scan permissions only once per
    // composition, and only on Android 12 (API S) and later, where these are runtime permissions.
    // The launcher's result callback is empty, so this screen does nothing with the answer.
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            btPermLauncher.launch(arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN))
    }

    // Parpadeo de la alarma: alterna cada 450 ms mientras alarmaActiva
    // siga encendida; al apagarse deja el parpadeo en reposo.
    LaunchedEffect(alarmaActiva.value) {
        if (alarmaActiva.value) {
            // Turning alarmaActiva off restarts this effect, which cancels the running loop at its
            // delay and runs the else branch. Each toggle takes 450 ms, so one on/off cycle of the
            // flash takes 900 ms.
            while (alarmaActiva.value) {
                parpadeoAlarma.value = !parpadeoAlarma.value
                delay(450)
            }
        } else {
            parpadeoAlarma.value = false
        }
    }

    // ── BasculaManager ────────────────────────────────────────────
    val basculaManager = remember {
        // remember keeps one manager for the life of this composition. The callbacks are created
        // only once, but they capture the state holders themselves, so they read and write the
        // current .value on every reading rather than the values from the first composition.
        BasculaManager(ctx,
            { peso, estable, bruto ->
                alRecibirPeso(config, pesoBrutoKg, pesoNetoKg, pesoEstable, armado,
                    loteActivo, alarmaActiva, estadoSemaforo, textoEstado, detalleEstado,
                    scope, pesoTeoricoKg, idStock, idLote, idArticulo, pesadasOK, lotes,
                    unidadesTeoricas, textoUltima, rechazadas, nombreArticulo, codigoLote,
                    textoFlashAlarma, peso, estable, bruto)
            },
            { ok, msg ->
                statusComOk.value = ok; statusCom.value = "Báscula: $msg"
            }
        )
    }

    // ── Carga inicial y conexión ──────────────────────────────────
    DisposableEffect(Unit) {
        // Runs once on entry. DisposableEffect needs its block to end in a DisposableEffectResult,
        // so iniciarCargaInicial must return the onDispose result that runs when this screen
        // leaves composition.
        iniciarCargaInicial(basculaManager, config, scope, cargandoBD, lotes, statusDB,
            statusDBOk, loteActivo, idStock, idLote, idArticulo, codigoLote, nombreArticulo,
            formatoLote, pesoTeoricoKg, pesoRawBD, unidadesTeoricas, pesadasOK, rechazadas,
            textoUltima, estadoSemaforo, textoEstado, detalleEstado, alarmaActiva, mostrarPL,
            pesoNetoKg, armado, dialogoMsg)
    }

    // ── Pantalla principal ────────────────────────────────────────
    BoxWithConstraints(
        Modifier.fillMaxSize().background(ClrCabecera).systemBarsPadding()
    ) {
        // Gets the same holders as the helpers, so changes made by the UI and by scale callbacks
        // show up in both places.
        ControlPesadoAppContent(unidadesTeoricas, pesadasOK, scope, act, mostrarPL, alarmaActiva,
            config, cargandoBD, lotes, statusDB, statusDBOk, loteActivo, idStock, idLote,
            idArticulo, codigoLote, nombreArticulo, formatoLote, pesoTeoricoKg, pesoRawBD,
            rechazadas, textoUltima, estadoSemaforo, textoEstado, detalleEstado, pesoNetoKg,
            armado, dialogoMsg, pedirPassword, confirmarSalir, pesoBrutoKg, pesoEstable,
            basculaManager, simTexto, confirmarFin, statusCom, statusComOk, parpadeoAlarma,
            textoFlashAlarma)
    }

    if (pedirPassword.value) {
        // The typed password is checked against the stored admin key. On success
        // abrirConfigTrasPassword takes over, getting the manager and both dialog flags so it can
        // swap this dialog for the configuration one.
        PasswordAdminDialog(config.value.claveAdmin,
            { pedirPassword.value = false },
            { abrirConfigTrasPassword(basculaManager, pedirPassword, mostrarConfig) })
    }

    if (mostrarConfig.value) {
        // Shows the current configuration. guardarConfig receives the new one together with the
        // lot, database and status holders, so saving can reach every part of the screen state.
        ConfigBasculaDialog(config.value,
            { cerrarConfig(basculaManager, mostrarConfig, config) },
            { nueva ->
                guardarConfig(ctx, basculaManager, config, statusDBOk, mostrarConfig,
                    loteActivo, idStock, idLote, idArticulo, codigoLote, nombreArticulo,
                    formatoLote, pesoTeoricoKg, pesoRawBD, unidadesTeoricas, pesadasOK,
                    rechazadas, textoUltima, estadoSemaforo, textoEstado, detalleEstado,
                    scope, cargandoBD, lotes, statusDB, alarmaActiva, mostrarPL, pesoNetoKg,
                    armado, dialogoMsg, nueva)
            })
    }

    if (confirmarFin.value) {
        // Unidades que aún no se han pesado correctamente (nunca negativo)
        val faltan = maxOf(0, unidadesTeoricas.value - pesadasOK.value)
        // The confirm button hands botonFinalizar all the lot and database holders, while the body
        // only shows the counts and the lot identity.
        AlertDialog(
            onDismissRequest = { confirmarFin.value = false },
            confirmButton = {
                botonFinalizar(scope, confirmarFin, idStock, codigoLote, config,
                    dialogoMsg, loteActivo, idLote, idArticulo, nombreArticulo, formatoLote,
                    pesoTeoricoKg, pesoRawBD, unidadesTeoricas, pesadasOK, rechazadas,
                    textoUltima, estadoSemaforo, textoEstado, detalleEstado, mostrarPL,
                    cargandoBD, lotes, statusDB, statusDBOk, alarmaActiva, pesoNetoKg, armado)
            },
            dismissButton = { botonCancelarFinalizar(confirmarFin) },
            title = { textoFinalizarLote(codigoLote) },
            text = {
                dialogoFinalizar(faltan, codigoLote, nombreArticulo, unidadesTeoricas,
                    pesadasOK, rechazadas)
            })
    }

    // Exit confirmation. onSalir is reached only through botonSalir, so dismissing or cancelling
    // leaves the screen open.
    if (confirmarSalir.value) {
        AlertDialog(
            onDismissRequest = { confirmarSalir.value = false },
            confirmButton = { botonSalir(onSalir, confirmarSalir) },
            dismissButton = { botonCancelarSalir(confirmarSalir) },
            title = { Text("Salir") },
            text = { Text("¿Desea salir de la aplicación?") })
    }

    // The value is copied to a local so the null check allows a smart cast, which the state's
    // value property does not allow. Dismissing the dialog and pressing OK both clear it back to
    // null, so only one message shows at a time.
    val mensaje = dialogoMsg.value; if (mensaje != null) AlertDialog(onDismissRequest = { dialogoMsg.value = null }, confirmButton = { Button(onClick = { dialogoMsg.value = null }) { Text("OK") } }, title = { Text("Aviso") }, text = { Text(mensaje) })
}

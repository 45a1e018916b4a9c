/*
 * Turns the settings screen's Compose state holders into one PesadoConfig through construirConfig,
 * then hands that config on in one of three ways. The two launch functions raise probando, write a
 * starting line into logDiagnostico, and start a coroutine in the given scope that runs a database
 * or scale diagnostic with those same two holders. guardarConfig leaves the flag and the log alone
 * and only passes the built config to onGuardar. All three pass the same twenty-five fields in the
 * same order.
 */
package com.example.controlpesadolotes

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lanza una prueba de conexión a la base de datos en segundo plano. */
internal fun lanzarPruebaConexion(
    scope: CoroutineScope,
    dbServer: MutableState<String>, dbPort: MutableState<String>,
    dbDatabase: MutableState<String>, dbUser: MutableState<String>,
    dbPassword: MutableState<String>,
    modoConexion: MutableState<ModoConexion>,
    usbDeviceName: MutableState<String>, btAddress: MutableState<String>,
    tcpHost: MutableState<String>, tcpPort: MutableState<String>,
    baudRate: MutableState<String>, dataBits: MutableState<String>,
    paridad: MutableIntState, stopBits: MutableIntState,
    comandoHex: MutableState<String>, intervaloMs: MutableState<String>,
    unidadTrama: MutableState<UnidadPeso>, unidadArticulo: MutableState<UnidadPeso>,
    toleranciaPorc: MutableState<String>, taraEnvaseGr: MutableState<String>,
    pesoMinimoGr: MutableState<String>, umbralCeroGr: MutableState<String>,
    muestrasEstables: MutableState<String>, toleranciaEstableGr: MutableState<String>,
    sonidoActivo: MutableState<Boolean>,
    probando: MutableState<Boolean>, logDiagnostico: MutableState<String>
) {
    // Arguments are positional and most share the type MutableState<String>, so swapping two of
    // them still compiles; keep this order in step with construirConfig and with the other two
    // calls in this file.
    val cfg = construirConfig(
        dbServer, dbPort, dbDatabase, dbUser, dbPassword, modoConexion,
        usbDeviceName, btAddress, tcpHost, tcpPort, baudRate, dataBits,
        paridad, stopBits, comandoHex, intervaloMs,
        unidadTrama, unidadArticulo, toleranciaPorc, taraEnvaseGr,
        pesoMinimoGr, umbralCeroGr, muestrasEstables, toleranciaEstableGr, sonidoActivo
    )
    // Raised before the coroutine starts so the busy state shows at once; this function never
    // clears it and only hands probando on to diagnosticoProbarConexion.
    probando.value = true
    // The text shows only server, port and database, so the user and password held in cfg stay out
    // of the log.
    logDiagnostico.value = "Probando conexión a ${cfg.dbServer}:${cfg.dbPort}/${cfg.dbDatabase}..."
    // launch returns at once; the test runs in scope, and this function neither waits for nor
    // keeps the Job.
    scope.launch { diagnosticoProbarConexion(cfg, logDiagnostico, probando) }
}

/** Lanza la lectura de báscula (3 s) en segundo plano desde el modo seleccionado. */
internal fun lanzarLecturaBascula(
    scope: CoroutineScope,
    dbServer: MutableState<String>, dbPort: MutableState<String>,
    dbDatabase: MutableState<String>, dbUser: MutableState<String>,
    dbPassword: MutableState<String>,
    modoConexion: MutableState<ModoConexion>,
    usbDeviceName: MutableState<String>, btAddress: MutableState<String>,
    tcpHost: MutableState<String>, tcpPort: MutableState<String>,
    baudRate: MutableState<String>, dataBits: MutableState<String>,
    paridad: MutableIntState, stopBits: MutableIntState,
    comandoHex: MutableState<String>, intervaloMs: MutableState<String>,
    unidadTrama: MutableState<UnidadPeso>, unidadArticulo: MutableState<UnidadPeso>,
    toleranciaPorc: MutableState<String>, taraEnvaseGr: MutableState<String>,
    pesoMinimoGr: MutableState<String>, umbralCeroGr: MutableState<String>,
    muestrasEstables: MutableState<String>, toleranciaEstableGr: MutableState<String>,
    sonidoActivo: MutableState<Boolean>,
    probando: MutableState<Boolean>, logDiagnostico: MutableState<String>,
    context: Context
) {
    // construirConfig runs synchronously before launch, so any exception while assembling the
    // config is thrown here, to the caller, not inside the coroutine.
    val cfg = construirConfig(
        dbServer, dbPort, dbDatabase, dbUser, dbPassword, modoConexion,
        usbDeviceName, btAddress, tcpHost, tcpPort, baudRate, dataBits,
        paridad, stopBits, comandoHex, intervaloMs,
        unidadTrama, unidadArticulo, toleranciaPorc, taraEnvaseGr,
        pesoMinimoGr, umbralCeroGr, muestrasEstables, toleranciaEstableGr, sonidoActivo
    )
    // As in lanzarPruebaConexion, the flag goes up before launch and this function does not reset
    // it.
    probando.value = true
    // The 3 s here is message text only; the actual reading time is set inside diagnosticoProbarComunicacion.
    logDiagnostico.value = "Leyendo báscula (${cfg.modoConexion.etiqueta}) durante 3 s..."
    // context is used nowhere else here; it is only forwarded to diagnosticoProbarComunicacion
    // together with cfg and the two state holders.
    scope.launch { diagnosticoProbarComunicacion(context, cfg, logDiagnostico, probando) }
}

/** Ensambla un PesadoConfig desde los campos de estado y lo entrega al padre. */
internal fun guardarConfig(
    onGuardar: (PesadoConfig) -> Unit,
    dbServer: MutableState<String>, dbPort: MutableState<String>,
    dbDatabase: MutableState<String>, dbUser: MutableState<String>,
    dbPassword: MutableState<String>,
    modoConexion: MutableState<ModoConexion>,
    usbDeviceName: MutableState<String>, btAddress: MutableState<String>,
    tcpHost: MutableState<String>, tcpPort: MutableState<String>,
    baudRate: MutableState<String>, dataBits: MutableState<String>,
    paridad: MutableIntState, stopBits: MutableIntState,
    comandoHex: MutableState<String>, intervaloMs: MutableState<String>,
    unidadTrama: MutableState<UnidadPeso>, unidadArticulo: MutableState<UnidadPeso>,
    toleranciaPorc: MutableState<String>, taraEnvaseGr: MutableState<String>,
    pesoMinimoGr: MutableState<String>, umbralCeroGr: MutableState<String>,
    muestrasEstables: MutableState<String>, toleranciaEstableGr: MutableState<String>,
    sonidoActivo: MutableState<Boolean>
) {
    // No check or parsing happens at this level; onGuardar receives exactly what construirConfig
    // builds, and saving leaves probando and logDiagnostico untouched.
    onGuardar(
        construirConfig(
            dbServer, dbPort, dbDatabase, dbUser,
            dbPassword, modoConexion, usbDeviceName, btAddress, tcpHost, tcpPort,
            baudRate, dataBits, paridad, stopBits, comandoHex, intervaloMs,
            unidadTrama, unidadArticulo,
            toleranciaPorc, taraEnvaseGr,
            pesoMinimoGr, umbralCeroGr,
            muestrasEstables, toleranciaEstableGr, sonidoActivo
        )
    )
}

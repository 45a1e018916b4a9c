/*
 * Turns the configuration dialog's Compose state holders into a single PesadoConfig value and
 * provides one-line readers and writers for each of those holders. construirConfig reads every
 * field through its private reader, then cleans the raw text. Text is trimmed where needed,
 * numbers are parsed, and any blank or unparseable entry falls back to a fixed default instead of
 * throwing. Decimal fields accept a comma as the separator, and two timing or count fields are
 * raised to a minimum. The state holders are only read during the build, so calling it never
 * changes what the dialog shows.
 */
package com.example.controlpesadolotes

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Helpers that read and write the configuration dialog's state values, and the function that
// builds a PesadoConfig from them.

private fun readDbServer(dbServer: MutableState<String>): String = dbServer.value

/**
 * Assigning value on a Compose MutableState notifies its readers, so any composition that read
 * this holder is scheduled to recompose with the new text; the other writers below behave the same
 * way.
 */
private fun writeDbServer(dbServer: MutableState<String>, s: String) {
    dbServer.value = s
}

/**
 * The port is held as raw text so an empty or half-typed entry can sit in the field;
 * construirConfig parses it and uses 3306 when it is not an integer, e.g. "" or "33a" gives 3306.
 */
private fun readDbPort(dbPort: MutableState<String>): String = dbPort.value

private fun writeDbPort(dbPort: MutableState<String>, s: String) {
    dbPort.value = s
}

private fun readDbDatabase(dbDatabase: MutableState<String>): String = dbDatabase.value

private fun writeDbDatabase(dbDatabase: MutableState<String>, s: String) {
    dbDatabase.value = s
}

private fun readDbUser(dbUser: MutableState<String>): String = dbUser.value

private fun writeDbUser(dbUser: MutableState<String>, s: String) {
    dbUser.value = s
}

/**
 * The password is read as typed and is not trimmed in construirConfig, so leading or trailing
 * spaces stay part of it.
 */
private fun readDbPassword(dbPassword: MutableState<String>): String = dbPassword.value

private fun writeDbPassword(dbPassword: MutableState<String>, s: String) {
    dbPassword.value = s
}

/**
 * The connection mode is stored as the enum value itself, so it is copied into the config with no
 * parsing or default.
 */
private fun readModoConexion(modoConexion: MutableState<ModoConexion>): ModoConexion = modoConexion.value

private fun writeModoConexion(modoConexion: MutableState<ModoConexion>, conexion: ModoConexion) {
    modoConexion.value = conexion
}

private fun readUsbDeviceName(usbDeviceName: MutableState<String>): String = usbDeviceName.value

private fun writeUsbDeviceName(usbDeviceName: MutableState<String>, s: String) {
    usbDeviceName.value = s
}

private fun readBtAddress(btAddress: MutableState<String>): String = btAddress.value

private fun writeBtAddress(btAddress: MutableState<String>, s: String) {
    btAddress.value = s
}

private fun readTcpHost(tcpHost: MutableState<String>): String = tcpHost.value

private fun writeTcpHost(tcpHost: MutableState<String>, s: String) {
    tcpHost.value = s
}

/**
 * Parsed after trimming, with a default of 4001; " 502 " becomes 502.
 */
private fun readTcpPort(tcpPort: MutableState<String>): String = tcpPort.value

private fun writeTcpPort(tcpPort: MutableState<String>, s: String) {
    tcpPort.value = s
}

private fun readBaudRate(baudRate: MutableState<String>): String = baudRate.value

private fun writeBaudRate(baudRate: MutableState<String>, s: String) {
    baudRate.value = s
}

private fun readDataBits(dataBits: MutableState<String>): String = dataBits.value

private fun writeDataBits(dataBits: MutableState<String>, s: String) {
    dataBits.value = s
}

/**
 * Parity and stop bits live in MutableIntState and are read through intValue, which avoids boxing;
 * construirConfig copies them unchanged, with no range check.
 */
private fun readParidad(paridad: MutableIntState): Int = paridad.intValue

private fun writeParidad(paridad: MutableIntState, i: Int) {
    paridad.intValue = i
}

private fun readStopBits(stopBits: MutableIntState): Int = stopBits.intValue

private fun writeStopBits(stopBits: MutableIntState, i: Int) {
    stopBits.intValue = i
}

/**
 * The request command is only trimmed; nothing here checks that it holds valid hex digits or an
 * even length.
 */
private fun readComandoHex(comandoHex: MutableState<String>): String = comandoHex.value

private fun writeComandoHex(comandoHex: MutableState<String>, s: String) {
    comandoHex.value = s
}

/**
 * Parsed with a default of 150 and then raised to at least 20, so "5" becomes 20, "" becomes 150
 * and "300" stays 300.
 */
private fun readIntervaloMs(intervaloMs: MutableState<String>): String = intervaloMs.value

private fun writeIntervaloMs(intervaloMs: MutableState<String>, s: String) {
    intervaloMs.value = s
}

private fun readUnidadTrama(unidadTrama: MutableState<UnidadPeso>): UnidadPeso = unidadTrama.value

private fun writeUnidadTrama(unidadTrama: MutableState<UnidadPeso>, unidad: UnidadPeso) {
    unidadTrama.value = unidad
}

private fun readUnidadArticulo(unidadArticulo: MutableState<UnidadPeso>): UnidadPeso = unidadArticulo.value

private fun writeUnidadArticulo(unidadArticulo: MutableState<UnidadPeso>, unidad: UnidadPeso) {
    unidadArticulo.value = unidad
}

private fun readToleranciaPorc(toleranciaPorc: MutableState<String>): String = toleranciaPorc.value

private fun writeToleranciaPorc(toleranciaPorc: MutableState<String>, s: String) {
    toleranciaPorc.value = s
}

private fun readTaraEnvaseGr(taraEnvaseGr: MutableState<String>): String = taraEnvaseGr.value

private fun writeTaraEnvaseGr(taraEnvaseGr: MutableState<String>, s: String) {
    taraEnvaseGr.value = s
}

private fun readPesoMinimoGr(pesoMinimoGr: MutableState<String>): String = pesoMinimoGr.value

private fun writePesoMinimoGr(pesoMinimoGr: MutableState<String>, s: String) {
    pesoMinimoGr.value = s
}

private fun readUmbralCeroGr(umbralCeroGr: MutableState<String>): String = umbralCeroGr.value

private fun writeUmbralCeroGr(umbralCeroGr: MutableState<String>, s: String) {
    umbralCeroGr.value = s
}

/**
 * Parsed with a default of 4 and raised to at least 2, so "1" or "0" becomes 2 and "abc" becomes
 * 4.
 */
private fun readMuestrasEstables(muestrasEstables: MutableState<String>): String = muestrasEstables.value

private fun writeMuestrasEstables(muestrasEstables: MutableState<String>, s: String) {
    muestrasEstables.value = s
}

private fun readToleranciaEstableGr(toleranciaEstableGr: MutableState<String>): String = toleranciaEstableGr.value

private fun writeToleranciaEstableGr(toleranciaEstableGr: MutableState<String>, s: String) {
    toleranciaEstableGr.value = s
}

private fun readSonidoActivo(sonidoActivo: MutableState<Boolean>): Boolean = sonidoActivo.value

private fun writeSonidoActivo(sonidoActivo: MutableState<Boolean>, activado: Boolean) {
    sonidoActivo.value = activado
}

/**
 * The diagnostic log and probando holders have readers and writers here, but construirConfig takes
 * neither as a parameter.
 */
private fun readLogDiagnostico(logDiagnostico: MutableState<String>): String = logDiagnostico.value

private fun writeLogDiagnostico(logDiagnostico: MutableState<String>, s: String) {
    logDiagnostico.value = s
}

private fun readProbando(probando: MutableState<Boolean>): Boolean = probando.value

private fun writeProbando(probando: MutableState<Boolean>, activado: Boolean) {
    probando.value = activado
}

/**
 * Builds the config in one expression, so it reads each holder exactly once and returns a fresh
 * value on every call. String fields that name hosts or addresses are trimmed, while the password
 * and USB device name are passed as typed. Integer fields fall back to defaults: port 3306, baud
 * 9600, data bits 8, TCP port 4001. Only the interval and the stable-sample count have lower
 * bounds, so negative tolerances, tare or thresholds pass through unchanged. For example, a tare
 * of "-5" becomes -5.0.
 */
internal fun construirConfig(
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
    unidadArticulo: MutableState<UnidadPeso>,
    toleranciaPorc: MutableState<String>,
    taraEnvaseGr: MutableState<String>,
    pesoMinimoGr: MutableState<String>,
    umbralCeroGr: MutableState<String>,
    muestrasEstables: MutableState<String>,
    toleranciaEstableGr: MutableState<String>,
    sonidoActivo: MutableState<Boolean>
): PesadoConfig = PesadoConfig(
    dbServer = readDbServer(dbServer).trim(),
    dbPort = readDbPort(dbPort).trim().toIntOrNull() ?: 3306,
    dbDatabase = readDbDatabase(dbDatabase).trim(),
    dbUser = readDbUser(dbUser).trim(),
    dbPassword = readDbPassword(dbPassword),
    modoConexion = readModoConexion(modoConexion),
    usbDeviceName = readUsbDeviceName(usbDeviceName),
    baudRate = readBaudRate(baudRate).trim().toIntOrNull() ?: 9600,
    dataBits = readDataBits(dataBits).trim().toIntOrNull() ?: 8,
    paridad = readParidad(paridad),
    stopBits = readStopBits(stopBits),
    btAddress = readBtAddress(btAddress).trim(),
    tcpHost = readTcpHost(tcpHost).trim(),
    tcpPort = readTcpPort(tcpPort).trim().toIntOrNull() ?: 4001,
    comandoPeticionHex = readComandoHex(comandoHex).trim(),
    intervaloMs = (readIntervaloMs(intervaloMs).trim().toIntOrNull() ?: 150).coerceAtLeast(20),
    unidadTrama = readUnidadTrama(unidadTrama),
    unidadArticulo = readUnidadArticulo(unidadArticulo),
    // También se acepta coma decimal.
    toleranciaPorc = readToleranciaPorc(toleranciaPorc).replace(',', '.').toDoubleOrNull() ?: 2.0,
    taraEnvaseGr = readTaraEnvaseGr(taraEnvaseGr).replace(',', '.').toDoubleOrNull() ?: 0.0,
    pesoMinimoGr = readPesoMinimoGr(pesoMinimoGr).replace(',', '.').toDoubleOrNull() ?: 20.0,
    umbralCeroGr = readUmbralCeroGr(umbralCeroGr).replace(',', '.').toDoubleOrNull() ?: 10.0,
    muestrasEstables = (readMuestrasEstables(muestrasEstables).trim().toIntOrNull() ?: 4).coerceAtLeast(2),
    toleranciaEstableGr = readToleranciaEstableGr(toleranciaEstableGr).replace(',', '.').toDoubleOrNull() ?: 2.0,
    sonidoActivo = readSonidoActivo(sonidoActivo)
)

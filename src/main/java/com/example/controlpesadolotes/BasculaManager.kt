/*
 * Reads a weighing scale on one background worker thread and delivers each parsed weight, with a
 * stability verdict, to callbacks run on the main thread. iniciar replaces any running worker and
 * starts one loop for the configured mode: simulated, USB serial, Bluetooth SPP or TCP. Each
 * real-port loop feeds raw bytes to procesarChunk, which splits them into lines, parses each line
 * with parsearTramaPeso and judges stability with a sliding window owned by that loop. After a
 * failure these loops reconnect, waiting 2.5 s in most cases, until detener or a new iniciar makes
 * the worker stale. Top-level helpers list USB and paired Bluetooth devices, open and configure a
 * USB serial chip, turn a hex string into the request command, and run a one-off timed test that
 * returns the received bytes as readable text.
 */
package com.example.controlpesadolotes

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Lee la báscula en un hilo en segundo plano y vuelca el peso en la UI.
 * Soporta modo SIMULADO, USB/OTG, Bluetooth clásico (SPP) y TCP/IP.
 */
class BasculaManager(
    private val context: Context,
    private val onPeso: (Double, Boolean, String) -> Unit,
    private val onEstado: (Boolean, String) -> Unit
) {
    /**
     * Set by iniciar and cleared by detener; read on the worker through running and on the main
     * thread before each callback.
     */
    @Volatile private var activo = false
    /**
     * Target weight that the simulated loop eases toward; setPesoSimulado may write it from any
     * thread, and the loop reads it once per tick.
     */
    @Volatile private var pesoSimuladoObjetivoKg = 0.0
    /**
     * The only thread whose loop keeps running and whose posted callbacks are delivered; null
     * while stopped.
     */
    @Volatile private var worker: Thread? = null

    // Each worker keeps running only while it is still the current one, so an old worker still
    // blocked in a read or connect when iniciar starts a new one leaves at its next check.
    private val running get() = activo && Thread.currentThread() === worker
    /**
     * Every onPeso and onEstado call is posted through this handler, so callers may update UI
     * state from those callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only the SIMULADO loop reads this value; the other modes ignore it.
     */
    fun setPesoSimulado(pesoKg: Double) {
        pesoSimuladoObjetivoKg = pesoKg
    }

    /**
     * Calls detener first, so at most one worker is current; a previous thread may still be
     * blocked, but it exits at its next running check.
     */
    fun iniciar(config: PesadoConfig) {
        detener()
        activo = true
        // Started only once it is held in worker, so its first check already sees itself.
        worker = thread(start = false, name = "BasculaWorker") {
            // Each branch loops until running turns false and then returns, which ends the thread.
            when (config.modoConexion) {
                ModoConexion.SIMULADO -> ejecutarSimulado(config)
                ModoConexion.USB_OTG -> ejecutarUsb(config)
                ModoConexion.BLUETOOTH -> ejecutarBluetooth(config)
                ModoConexion.TCP_WIFI -> ejecutarTcp(config)
            }
        }
        worker?.start()
    }

    /**
     * The interrupt wakes a worker that is sleeping between polls or before a reconnect; clearing
     * worker makes running false for that thread.
     */
    fun detener() {
        activo = false
        worker?.interrupt()
        worker = null
    }

    private fun notificarPeso(pesoKg: Double, estable: Boolean, trama: String) {
        val origen = Thread.currentThread()
        mainHandler.post {
            // Checked again on the main thread, so readings already queued when detener() is
            // called, or sent by a worker that iniciar has replaced, are not delivered.
            if (activo && origen === worker) onPeso(pesoKg, estable, trama)
        }
    }

    private fun notificarEstado(conectada: Boolean, mensaje: String) {
        val origen = Thread.currentThread()
        mainHandler.post {
            if (activo && origen === worker) onEstado(conectada, mensaje)
        }
    }

    /**
     * Devuelve una función que recibe cada peso leído y decide si la lectura actual es ESTABLE.
     * (No es un hook de Compose: se evalúa solo en el hilo worker.)
     */
    private fun crearEvaluadorEstabilidad(config: PesadoConfig): (Double, Int) -> Boolean {
        // Holds the last N readings, with at least two slots; indice counts every reading ever
        // seen, so indice % size is the next slot to overwrite.
        val buffer = DoubleArray(config.muestrasEstables.coerceAtLeast(2))
        var indice = 0
        // The closure owns buffer and indice, and each loop creates it once before reconnecting,
        // so readings from before a reconnect stay in the window.
        return { peso, estabBascula ->
            buffer[indice % buffer.size] = peso
            // The reading is stored before the scale's flag is checked, so a weight flagged
            // unstable still occupies a slot and can widen the range for later checks.
            indice++
            if (estabBascula == 0) {
                // Si la propia báscula informa "inestable", no hay por qué insistir.
                false
            } else if (indice < buffer.size) {
                // Stays false until the window has been filled once.
                false
            } else {
                // Once the window is full, max minus min is converted to grams. For example,
                // 2.000, 2.001 and 2.000 in a 3-slot window give 1 g, which is stable when
                // toleranciaEstableGr is 1 or more. Flags 1 and -1 both reach this check.
                val minimo = buffer.minOrNull() ?: peso
                val maximo = buffer.maxOrNull() ?: peso
                val rangoGr = (maximo - minimo) * 1000.0
                rangoGr <= config.toleranciaEstableGr
            }
        }
    }

    /**
     * Acumula datos en bruto y emite un peso por cada terminador de línea (\r, \n o ETX).
     * Cubre tramas terminadas en un solo byte o en doble (\r\n); lo que aún no tiene terminador
     * espera al siguiente bloque.
     */
    private fun procesarChunk(
        acumulado: StringBuilder,
        chunk: ByteArray,
        longitud: Int,
        offset: Int,
        config: PesadoConfig,
        evaluarEstabilidad: (Double, Int) -> Boolean
    ) {
        // Each byte becomes the char with the same 0–255 code, so a frame split across reads is
        // rebuilt byte for byte.
        for (i in offset until offset + longitud) {
            acumulado.append((chunk[i].toInt() and 0xFF).toChar())
        }
        while (true) {
            // Example: accumulated STX +12.345 kg CR LF yields the line +12.345 kg at the CR. The
            // next pass finds LF at index 0, gets an empty line and skips it. With no terminator
            // left, the loop stops.
            val fin = acumulado.indexOfFirst { it == '\r' || it == '\n' || it == '\u0003' }
            if (fin == -1) break
            val linea = acumulado.substring(0, fin).replace("\u0002", "").trim()
            // The line and its terminator are removed before parsing, so an unparsable line is
            // dropped rather than retried.
            acumulado.delete(0, fin + 1)
            if (linea.isEmpty()) continue
            // A line that parsearTramaPeso rejects produces no callback and never enters the
            // stability window.
            val parseado = parsearTramaPeso(linea, config.unidadTrama) ?: continue
            val estable = evaluarEstabilidad(parseado.pesoKg, parseado.estabilidad)
            notificarPeso(parseado.pesoKg, estable, linea)
        }
        // Evita crecimiento indefinido si la báscula manda ruido sin terminadores válidos.
        if (acumulado.length > 1024) acumulado.clear()
    }

    // ------------------------------------------------------------------
    // SIMULADO
    // ------------------------------------------------------------------
    private fun ejecutarSimulado(config: PesadoConfig) {
        // Reports connected at once because there is no port to open.
        notificarEstado(true, "MODO SIMULACIÓN (sin báscula física)")
        val evaluarEstabilidad = crearEvaluadorEstabilidad(config)
        var pesoActual = 0.0
        while (running) {
            val objetivo = pesoSimuladoObjetivoKg
            // Moves half the remaining distance on each tick: going from 0 toward 10 kg it reads
            // 5, 7.5, 8.75 and so on.
            pesoActual += (objetivo - pesoActual) * 0.5
            // Snaps to the target once within half a gram, which ends both the approach and the
            // noise.
            if (abs(objetivo - pesoActual) < 0.0005) pesoActual = objetivo
            // Noise is added only while the weight is still moving: (random − 0.5) × 0.002 kg
            // gives up to ±1 g, so a settled weight reads exactly the target.
            val ruidoGr = if (abs(objetivo - pesoActual) > 0.0005) {
                (Math.random() - 0.5) * 0.002
            } else {
                0.0
            }
            val pesoLeido = pesoActual + ruidoGr
            // Rounds to whole grams; for example, 9.99876 becomes 9.999.
            val pesoRedondeado = (pesoLeido * 1000.0).roundToInt() / 1000.0
            // Passes 1 as the scale flag, so stability depends only on the window.
            val estable = evaluarEstabilidad(pesoRedondeado, 1)
            val trama = String.format(Locale.US, "SIM %.3f kg", pesoRedondeado)
            notificarPeso(pesoRedondeado, estable, trama)
            try {
                // An interrupt from detener ends the loop here.
                Thread.sleep(config.intervaloMs.toLong())
            } catch (_: InterruptedException) {
                break
            }
        }
    }

    // ------------------------------------------------------------------
    // USB / OTG (vía USB Serial intermedio)
    // ------------------------------------------------------------------
    private fun ejecutarUsb(config: PesadoConfig) {
        // A blank hex string gives no bytes; the loop then only reads and waits for the scale to
        // send on its own.
        val comandoPeticion = hexToBytes(config.comandoPeticionHex)
        val evaluarEstabilidad = crearEvaluadorEstabilidad(config)

        while (running) {
            var error = ""
            // abrirUsbSerial reports its reason through the lambda, and the status shows the last
            // message it set.
            val sesion = abrirUsbSerial(context, config) { error = it }
            if (sesion == null) {
                notificarEstado(false, "$error (reintentando...)")
                try {
                    // Waits 2.5 s before the next attempt, including after a permission request,
                    // which leaves time to accept the dialog.
                    Thread.sleep(2500)
                } catch (_: InterruptedException) {
                    return
                }
                continue
            }

            notificarEstado(true, "Báscula USB conectada (${config.baudRate} baudios)")
            val acumulado = StringBuilder()
            val buffer = ByteArray(256)
            try {
                while (running) {
                    if (comandoPeticion.isNotEmpty() && sesion.epOut != null) {
                        val escrito = sesion.conn.bulkTransfer(
                            sesion.epOut,
                            comandoPeticion,
                            comandoPeticion.size,
                            150
                        )
                        // A failed write leaves the inner loop; finally closes the session, and
                        // the outer loop reopens it without a status message.
                        if (escrito < 0) break
                    }
                    // Reads up to 256 bytes with a 150 ms timeout, which also paces the loop when
                    // no request command is sent.
                    val leido = sesion.conn.bulkTransfer(sesion.epIn, buffer, buffer.size, 150)
                    if (leido > 0) {
                        // Skips the first two bytes of every FTDI read; for example, a 12-byte
                        // read gives 10 bytes parsed from index 2, and a 2-byte read gives
                        // nothing.
                        val offset = if (sesion.isFtdi && leido >= 2) 2 else 0
                        val datosUtiles = leido - offset
                        if (datosUtiles > 0) {
                            procesarChunk(acumulado, buffer, datosUtiles, offset, config, evaluarEstabilidad)
                        }
                    }
                    // Sleeps only when polling with a request; otherwise the read timeout is the
                    // only delay.
                    if (comandoPeticion.isNotEmpty()) {
                        Thread.sleep(config.intervaloMs.toLong())
                    }
                }
            } catch (_: InterruptedException) {
                // An interrupted sleep comes from detener or a new iniciar, so the loop leaves
                // without reporting.
                return
            } catch (e: Exception) {
                // Other failures report the lost connection; the outer loop then retries at once
                // while the worker is still running.
                notificarEstado(false, "Conexión USB perdida: ${e.message}")
            } finally {
                // Runs on every exit path, so the connection is closed before retrying or
                // returning.
                sesion.close()
            }
            // Si se cayó la conexión estando todavía "running", vuelve a intentar.
        }
    }

    // ------------------------------------------------------------------
    // Bluetooth (SPP / serial RFCOMM)
    // ------------------------------------------------------------------
    private fun ejecutarBluetooth(config: PesadoConfig) {
        val comandoPeticion = hexToBytes(config.comandoPeticionHex)
        val evaluarEstabilidad = crearEvaluadorEstabilidad(config)

        while (running) {
            try {
                val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                    ?.adapter
                // Prefers the paired device whose address equals btAddress and falls back to the
                // first paired one; null when there is no adapter or nothing is paired.
                val dispositivo = adapter?.bondedDevices?.let { vinculados ->
                    vinculados.firstOrNull { it.address == config.btAddress }
                        ?: vinculados.firstOrNull()
                }

                if (dispositivo == null) {
                    notificarEstado(
                        false,
                        "Sin dispositivo Bluetooth vinculado (reintentando...)"
                    )
                    // An InterruptedException from this sleep reaches the outer catch and ends the
                    // loop.
                    Thread.sleep(2500)
                    continue
                }

                val socket = dispositivo.createRfcommSocketToServiceRecord(SPP_UUID)
                // A failed connect closes the socket too, so each retry leaves none open.
                try { socket.connect() } catch (e: Exception) { runCatching { socket.close() }; throw e }
                notificarEstado(
                    true,
                    "Báscula Bluetooth conectada: ${dispositivo.name ?: dispositivo.address}"
                )

                // input.read blocks until data arrives, the stream ends or the socket fails, so
                // running is checked only between arrivals.
                val input = socket.inputStream
                val output = socket.outputStream
                val acumulado = StringBuilder()
                val buffer = ByteArray(256)
                try {
                    while (running) {
                        if (comandoPeticion.isNotEmpty()) {
                            // There is no sleep between requests here; the blocking read limits
                            // sending to one request per received chunk.
                            output.write(comandoPeticion)
                        }
                        val leido = input.read(buffer)
                        // End of stream closes the socket, and the loop reconnects without a
                        // status message.
                        if (leido < 0) break
                        if (leido > 0) {
                            procesarChunk(acumulado, buffer, leido, 0, config, evaluarEstabilidad)
                        }
                    }
                } finally {
                    runCatching { socket.close() }
                }
            } catch (_: InterruptedException) {
                return
            } catch (e: Exception) {
                // Connect, read and write failures end up here; the status shows the exception
                // text or a retry note, then the loop waits 2.5 s.
                notificarEstado(false, "Bluetooth desconectado: ${e.message ?: "reintentando..."}")
                try {
                    Thread.sleep(2500)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // TCP/IP (Wi-Fi o Ethernet)
    // ------------------------------------------------------------------
    private fun ejecutarTcp(config: PesadoConfig) {
        val comandoPeticion = hexToBytes(config.comandoPeticionHex)
        val evaluarEstabilidad = crearEvaluadorEstabilidad(config)

        while (running) {
            try {
                // use closes the socket on every exit, including break and exceptions.
                Socket().use { socket ->
                    socket.connect(
                        InetSocketAddress(config.tcpHost, config.tcpPort),
                        2500
                    )
                    // Permite revisar periódicamente si nos piden detenernos.
                    socket.soTimeout = 400
                    notificarEstado(
                        true,
                        "Báscula TCP conectada en ${config.tcpHost}:${config.tcpPort}"
                    )

                    val input = socket.getInputStream()
                    val output = socket.getOutputStream()
                    val acumulado = StringBuilder()
                    val buffer = ByteArray(256)
                    while (running) {
                        if (comandoPeticion.isNotEmpty()) {
                            output.write(comandoPeticion)
                        }
                        // A 400 ms timeout counts as zero bytes, so the loop rechecks running
                        // without treating silence as a disconnect.
                        val leido = try {
                            input.read(buffer)
                        } catch (_: SocketTimeoutException) {
                            0
                        }
                        // The peer closing the connection ends this socket; the outer loop then
                        // reconnects at once without reporting.
                        if (leido < 0) break
                        if (leido > 0) {
                            procesarChunk(acumulado, buffer, leido, 0, config, evaluarEstabilidad)
                        }
                        if (comandoPeticion.isNotEmpty()) {
                            // Sleeps only when polling; this pause adds to any time already spent
                            // waiting in the read.
                            Thread.sleep(config.intervaloMs.toLong())
                        }
                    }
                }
            } catch (_: InterruptedException) {
                return
            } catch (e: Exception) {
                // Connect timeouts (2.5 s), refusals and I/O errors are reported with host and
                // port, then retried after 2.5 s.
                notificarEstado(
                    false,
                    "TCP ${config.tcpHost}:${config.tcpPort} sin conexión (${e.message})"
                )
                try {
                    Thread.sleep(2500)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }
}

// ============================================================
//  CAPA DE INTEGRACIÓN CON LA BÁSCULA REAL
//  Modos de conexión:
//   1) USB-OTG   -> cable USB entre la tablet y la báscula
//   2) Bluetooth -> emparejada por Bluetooth (perfil serie SPP)
//   3) TCP/WiFi  -> báscula accesible por red
//   4) Simulador -> sin puerto físico
// ============================================================

/* parsearTramaPeso: interpreta la línea recibida de la báscula y devuelve
   el peso en KG. Soporta tramas completas ("ST,+0012.345 kg") y
   numéricas sueltas ("012.345 kg", "   12.345"). */
fun parsearTramaPeso(
    trama: String,
    unidadDefecto: UnidadPeso
): ResultadoTrama? {
    val limpia = trama.trim()
    // Uppercasing lets the ST and US headers and the KG and G units match in any case.
    val info = limpia.uppercase()
    if (info.isEmpty()) return null

    // Detección best-effort de estabilidad según la cabecera de la trama.
    val ST = 1; val IN = 0; val DESC = -1
    // ST at the start or after a comma gives 1; US there, or any question mark, gives 0; anything
    // else gives -1. ST is tested first, so a line with both counts as stable.
    val estable = when {
        info.startsWith("ST") || ",ST" in info -> ST
        info.startsWith("US") || ",US" in info || "?" in info -> IN
        else -> DESC
    }
    // localizar la primera cifra
    var i = info.indexOfFirst { it in '0'..'9' }
    // A line without any digit is not a weight.
    if (i < 0) return null
    // signo: mirar el carácter inmediatamente anterior a saltarse espacios
    var j = i - 1
    // Walks back over spaces from the first digit; only a minus sign directly before them makes
    // the value negative, so a plus sign or no sign gives a positive weight.
    while (j >= 0 && info[j] == ' ') j--
    val negativo = j >= 0 && info[j] == '-'

    val sb = StringBuilder()
    // Collects the run of digits, dots and commas, turning commas into dots, so 12,345 reads as
    // 12.345, while 1.234,5 becomes 1.234.5 and fails to parse.
    while (i < info.length && (info[i] in '0'..'9' || info[i] == '.' || info[i] == ',')) {
        sb.append(if (info[i] == ',') '.' else info[i])
        i++
    }
    val resto = info.substring(i).trim()

    val valor = sb.toString().toDoubleOrNull() ?: return null
    val numero = if (negativo) -valor else valor
    // Example: US,-500 G gives flag 0, a minus sign, value 500 and unit grams, so -0.5 kg; a bare
    // 12.345 falls back to unidadDefecto.
    val unidad = when {
        resto.startsWith("KG") -> UnidadPeso.KG
        resto.startsWith("G")  -> UnidadPeso.GRAMOS
        else -> unidadDefecto
    }
    // Any unit other than GRAMOS is returned unchanged as kilograms.
    val pesoKg = if (unidad == UnidadPeso.GRAMOS) numero / 1000.0 else numero
    return ResultadoTrama(pesoKg, estable)
}

// =====================  USB-OTG  =====================

private const val ACTION_USB_PERMISSION = "com.example.controlpesadolotes.USB_PERMISSION"

/** Lista los dispositivos USB visibles. */
fun listarDispositivosUsb(context: Context): List<Pair<String, String>> {
    // Each pair holds the system device name, which abrirUsbSerial matches against usbDeviceName,
    // and a label with the product name and VID/PID as four hex digits.
    val um = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
    return um.deviceList.values.map { dev ->
            val nombre = dev.productName ?: "USB-Serie"
            dev.deviceName to "$nombre (VID:${String.format("%04X", dev.vendorId)} PID:${String.format("%04X", dev.productId)})"
        }
}

/** Lista los dispositivos Bluetooth emparejados (bonded). */
@SuppressLint("MissingPermission")
fun listarDispositivosBluetooth(context: Context): List<Pair<String, String>> {
    return try {
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = btManager?.adapter
        // The address in each pair is what the connection code matches against btAddress; a
        // missing adapter or any exception gives an empty list.
        adapter?.bondedDevices?.map { Pair(it.address, "${it.name ?: "Báscula BT"} (${it.address})") } ?: emptyList()
    } catch (_: Exception) { emptyList() }
}

/** UUID estándar del perfil serie por Bluetooth (SPP) */
internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/** Cadena hexadecimal (p. ej. "48454C4C4F") -> ByteArray */
fun hexToBytes(hex: String): ByteArray {
    // Drops spaces and 0X prefixes after uppercasing, so 0x0a 1b and 0A1B both give the bytes 0x0A
    // and 0x1B.
    val clean = hex.uppercase().replace(" ", "").replace("0X", "")
    val out = ArrayList<Byte>()
    var i = 0
    // Reads two characters at a time; a trailing odd character is ignored, and a pair that is not
    // hex is skipped without shifting the rest.
    while (i + 1 < clean.length) {
        val b = clean.substring(i, i + 2).toIntOrNull(16)
        if (b != null) out.add(b.toByte())
        i += 2
    }
    return out.toByteArray()
}

// ------------------------------------------------------------------
//  Enumeración de interfaces serie por USB
// ------------------------------------------------------------------

private fun abrirUsbSerial(
    context: Context,
    config: PesadoConfig,
    onError: (String) -> Unit
): UsbSerialPortSession? {
    val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
    if (usbManager == null) { onError("Servicio USB no disponible en este dispositivo."); return null }

    val dispositivos = usbManager.deviceList.values.toList()
    if (dispositivos.isEmpty()) { onError("Ningún cable USB-OTG conectado a la tablet."); return null }

    // Uses the configured device when it is attached, otherwise the first one listed.
    val device = dispositivos.firstOrNull { it.deviceName == config.usbDeviceName } ?: dispositivos.first()
    // Without permission it asks the system and returns null at once; the answer is not awaited,
    // and a later retry picks up the grant.
    if (!usbManager.hasPermission(device)) {
        // From Android 12 a PendingIntent must declare whether it is mutable; a mutable one lets
        // the system add the grant result to the intent.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pi = PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_USB_PERMISSION), flags
        )
        usbManager.requestPermission(device, pi)
        onError("Solicitando permiso USB en la tablet... Acepte el diálogo y reintente.")
        return null
    }

    val conn = usbManager.openDevice(device)
    if (conn == null) { onError("No se pudo abrir el dispositivo USB ${device.deviceName}."); return null }

    // Buscar la primera interfaz con endpoint Bulk IN (y Bulk OUT si lo tiene)
    var targetIntf: UsbInterface? = null
    var epIn: UsbEndpoint? = null
    var epOut: UsbEndpoint? = null
    // Picks the first interface that has a bulk IN endpoint; its bulk OUT endpoint is optional,
    // and epOut stays null without one.
    for (idx in 0 until device.interfaceCount) {
        val intf = device.getInterface(idx)
        var ei: UsbEndpoint? = null; var eo: UsbEndpoint? = null
        for (j in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(j)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.direction == UsbConstants.USB_DIR_IN) ei = ep
                else if (ep.direction == UsbConstants.USB_DIR_OUT) eo = ep
            }
        }
        if (ei != null) { targetIntf = intf; epIn = ei; epOut = eo; break }
    }
    // The connection is closed here because no session will own it.
    if (targetIntf == null || epIn == null) { conn.close(); onError("El dispositivo USB no expone un puerto serie Bulk."); return null }

    // Passing true asks Android to detach any kernel driver bound to the interface before claiming
    // it.
    conn.claimInterface(targetIntf, true)
    val vid = device.vendorId
    val isFtdi = vid == 0x0403
    // The chip is configured before the session is returned, so before any read.
    configurarChipUsbSerie(conn, vid, config)
    return UsbSerialPortSession(conn, targetIntf, epIn, epOut, isFtdi)
}

private fun configurarChipUsbSerie(conn: UsbDeviceConnection, vid: Int, config: PesadoConfig) {
    val baud = config.baudRate
    when (vid) {
        // FTDI
        0x0403 -> {
            conn.controlTransfer(0x40, 0, 0, 0, null, 0, 300)
            conn.controlTransfer(0x40, 1, 0x0303, 0, null, 0, 300)
            // Example: at 9600 baud the divisor is 3,000,000 / 9600 = 312; rates above 3,000,000
            // clamp to 1.
            val divisor = (3_000_000 / baud).coerceAtLeast(1)
            conn.controlTransfer(0x40, 3, divisor, 0, null, 0, 300)
            // Packs data bits into the low bits, parity from bit 8 and stop bits from bit 11.
            val lineProp = config.dataBits or (config.paridad shl 8) or (config.stopBits shl 11)
            conn.controlTransfer(0x40, 4, lineProp, 0, null, 0, 300)
        }
        // Silicon Labs CP210x
        0x10C4 -> {
            conn.controlTransfer(0x41, 0, 1, 0, null, 0, 300)
            // The baud rate is sent as four little-endian bytes: 9600 (0x2580) becomes 0x80, 0x25,
            // 0x00, 0x00.
            val b = byteArrayOf((baud and 0xFF).toByte(), ((baud shr 8) and 0xFF).toByte(), ((baud shr 16) and 0xFF).toByte(), ((baud shr 24) and 0xFF).toByte())
            conn.controlTransfer(0x41, 0x1E, 0, 0, b, 4, 300)
            // Data bits go from bit 8, parity from bit 4 and stop bits into the low bits.
            val lineCtl = (config.dataBits shl 8) or (config.paridad shl 4) or config.stopBits
            conn.controlTransfer(0x41, 3, lineCtl, 0, null, 0, 300)
        }
        // CH340
        0x1A86 -> {
            conn.controlTransfer(0x40, 0xA1, 0, 0, null, 0, 300)
            // Only the listed rates have their own value; any other rate gets the same value as
            // 9600.
            val factor3 = when (baud) {
                2400 -> 0xD901; 4800 -> 0x6402; 9600 -> 0xB202
                19200 -> 0xD902; 38400 -> 0x6403; 57600 -> 0x9803
                115200 -> 0xCC03; else -> 0xB202
            }
            conn.controlTransfer(0x40, 0x9A, 0x1312, factor3, null, 0, 300)
            conn.controlTransfer(0x40, 0x9A, 0x2518, 0x00C3, null, 0, 300)
        }
        else -> {
            // CDC-ACM estándar
            val lineCoding = byteArrayOf(
                (baud and 0xFF).toByte(), ((baud shr 8) and 0xFF).toByte(),
                ((baud shr 16) and 0xFF).toByte(), ((baud shr 24) and 0xFF).toByte(),
                config.stopBits.toByte(), config.paridad.toByte(), config.dataBits.toByte()
            )
            // The line coding is seven bytes: the baud rate little-endian, then stop bits, parity
            // and data bits taken directly from config.
            conn.controlTransfer(0x21, 0x20, 0, 0, lineCoding, lineCoding.size, 300)
            conn.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, 300)
        }
    }
}

/** Representa los bytes recibidos en texto, mostrando los caracteres de control. */
private fun formatearBytesVisibles(raw: ByteArray): String {
    val sb = StringBuilder()
    for (byte in raw) {
        val b = byte.toInt() and 0xFF
        // STX, ETX and CR are shown by name, and LF by name plus a real line break, so each frame
        // starts a new line. Other bytes below 0x20 appear as two hex digits such as <1B>, and the
        // rest as the char with that code.
        when (b) {
            0x02 -> sb.append("<STX>")
            0x03 -> sb.append("<ETX>")
            0x0A -> sb.append("<LF>").append('\n')
            0x0D -> sb.append("<CR>")
            else -> {
                if (b in 0x00..0x1F) sb.append(String.format("<%02X>", b))
                else sb.append(b.toChar())
            }
        }
    }
    return sb.toString()
}

/** Prueba rápida de comunicación con báscula real (USB/BT/WiFi).
 *  Envía la trama de petición periódicamente y devuelve los bytes recibidos
 *  junto con el último peso interpretado. */
@SuppressLint("MissingPermission")
fun probarComunicacionBascula(
    context: Context,
    config: PesadoConfig,
    segundos: Int = 3
): String {
    // Simulation has no port, so the test returns at once without opening anything.
    if (config.modoConexion == ModoConexion.SIMULADO) return "Modo simulación activo: no se prueba puerto físico."

    val cmdSend = hexToBytes(config.comandoPeticionHex)
    val out = ByteArrayOutputStream()
    // The deadline is shared by all modes: with segundos = 3, the loops stop 3000 ms after this
    // point, and opening the connection counts against that time.
    val fin = System.currentTimeMillis() + segundos * 1000L

    try {
        when (config.modoConexion) {
            ModoConexion.USB_OTG -> {
                var msgError = ""
                // When the port cannot be opened, the result is the reason given by
                // abrirUsbSerial.
                val sesion = abrirUsbSerial(context, config) { msgError = it } ?: return msgError
                try {
                    val buf = ByteArray(256)
                    while (System.currentTimeMillis() < fin) {
                        // The write result is not checked here; a failed request just yields no
                        // reply.
                        if (cmdSend.isNotEmpty() && sesion.epOut != null) sesion.conn.bulkTransfer(sesion.epOut, cmdSend, cmdSend.size, 150)
                        val n = sesion.conn.bulkTransfer(sesion.epIn, buf, buf.size, 120)
                        if (n > 0) {
                            val inicio = if (sesion.isFtdi && n >= 2) 2 else 0
                            if (n > inicio) out.write(buf, inicio, n - inicio)
                        }
                        Thread.sleep(config.intervaloMs.toLong())
                    }
                } finally { sesion.close() }
            }
            ModoConexion.BLUETOOTH -> {
                // Because run is inline, each return inside it leaves probarComunicacionBascula
                // itself with that message.
                run {
                    val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return "Bluetooth no disponible."
                    val adapter = btManager.adapter ?: return "Bluetooth no disponible."
                    val device = adapter.bondedDevices?.firstOrNull { it.address == config.btAddress }
                        ?: adapter.bondedDevices?.firstOrNull() ?: return "No hay dispositivos Bluetooth vinculados."
                    val socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                    try {
                        socket.connect()
                        val inBt = socket.inputStream
                        val outBt = socket.outputStream
                        val buf = ByteArray(256)
                        while (System.currentTimeMillis() < fin) {
                            if (cmdSend.isNotEmpty()) outBt.write(cmdSend)
                            // Reads only what is already available, so once connected the loop
                            // never blocks on the socket and keeps to the deadline.
                            while (inBt.available() > 0) {
                                val n = inBt.read(buf)
                                if (n > 0) out.write(buf, 0, n)
                            }
                            Thread.sleep(config.intervaloMs.toLong())
                        }
                    } finally { runCatching { socket.close() } }
                }
            }
            ModoConexion.TCP_WIFI -> {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(config.tcpHost, config.tcpPort), 2500)
                    // The short read timeout keeps each cycle near intervaloMs plus 150 ms.
                    socket.soTimeout = 150
                    val inTcp = socket.getInputStream()
                    val outTcp = socket.getOutputStream()
                    val buf = ByteArray(256)
                    while (System.currentTimeMillis() < fin) {
                        if (cmdSend.isNotEmpty()) outTcp.write(cmdSend)
                        // Timeouts and errors become -1 and are skipped, so the test keeps looping
                        // until the deadline even after the peer closes.
                        val n = runCatching { inTcp.read(buf) }.getOrDefault(-1)
                        if (n > 0) out.write(buf, 0, n)
                        Thread.sleep(config.intervaloMs.toLong())
                    }
                }
            }
            // SIMULADO already returned at the top; this branch only makes the when cover every
            // mode.
            ModoConexion.SIMULADO -> Unit
        }
    } catch (e: Exception) {
        // Any Exception from opening, connecting, I/O or an interrupt becomes a text result
        // instead of propagating.
        return "Error probando comunicación: ${e.message ?: e.javaClass.simpleName}"
    }

    val bytesRecibidos = out.toByteArray()
    // A silent but open connection is reported separately from a failure.
    if (bytesRecibidos.isEmpty()) {
        return "Conexión abierta correctamente pero no se recibieron tramas en ${segundos} s."
    }

    // Formateo de visualización de los bytes recibidos
    val textoVisible = formatearBytesVisibles(bytesRecibidos)

    // Extraer texto ASCII limpio para el cálculo de peso
    val textoAscii = String(bytesRecibidos, Charsets.US_ASCII)
        .replace("\u0002", "") // quitar STX si quedó colgado en ASCII
        .split('\r', '\n', '\u0003')
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    // Only the last non-empty line is parsed, so the result reflects the newest frame; the
    // US-ASCII decoding above turns bytes over 0x7F into replacement characters.
    val pesoInterpretado = textoAscii.lastOrNull()?.let {
        parsearTramaPeso(it, config.unidadTrama)
    }

    // The weight is formatted with the device locale, so its decimal separator may be a comma,
    // unlike the Locale.US frames of the simulator.
    return if (pesoInterpretado != null) {
        "$textoVisible\n\n>> Peso interpretado: ${String.format(Locale.getDefault(), "%.3f", pesoInterpretado.pesoKg)} kg"
    } else {
        textoVisible
    }
}

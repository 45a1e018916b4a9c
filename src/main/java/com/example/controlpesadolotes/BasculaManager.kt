package com.example.controlpesadolotes

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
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
    @Volatile private var running = false
    @Volatile private var pesoSimuladoObjetivoKg = 0.0
    private var worker: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setPesoSimulado(pesoKg: Double) {
        pesoSimuladoObjetivoKg = pesoKg
    }

    fun iniciar(config: PesadoConfig) {
        // Stops any previous worker before a new one starts.
        detener()
        running = true
        worker = thread(name = "BasculaWorker") {
            when (config.modoConexion) {
                ModoConexion.SIMULADO -> ejecutarSimulado(config)
                ModoConexion.USB_OTG -> ejecutarUsb(config)
                ModoConexion.BLUETOOTH -> ejecutarBluetooth(config)
                ModoConexion.TCP_WIFI -> ejecutarTcp(config)
            }
        }
    }

    fun detener() {
        running = false
        // interrupt wakes the worker from Thread.sleep, and the loops return on
        // InterruptedException.
        worker?.interrupt()
        worker = null
    }

    private fun notificarPeso(pesoKg: Double, estable: Boolean, trama: String) {
        mainHandler.post {
            // running is checked again on the main thread, so readings already queued when
            // detener() is called are not delivered.
            if (running) onPeso(pesoKg, estable, trama)
        }
    }

    private fun notificarEstado(conectada: Boolean, mensaje: String) {
        mainHandler.post {
            if (running) onEstado(conectada, mensaje)
        }
    }

    /**
     * Devuelve una función que recibe cada peso leído y decide si la lectura actual es ESTABLE.
     * (No es un hook de Compose: se evalúa solo en el hilo worker.)
     */
    private fun crearEvaluadorEstabilidad(config: PesadoConfig): (Double, Int) -> Boolean {
        // The window holds at least 2 readings. A reading is stable only once the window has
        // filled and max minus min is within toleranciaEstableGr. For example, 5 readings from
        // 1.000 to 1.004 kg give a 4 g range, which is stable with a tolerance of 5.
        val buffer = DoubleArray(config.muestrasEstables.coerceAtLeast(2))
        var indice = 0
        return { peso, estabBascula ->
            buffer[indice % buffer.size] = peso
            indice++
            if (estabBascula == 0) {
                // Si la propia báscula informa "inestable", no hay por qué insistir.
                false
            } else if (indice < buffer.size) {
                // Until the window has filled once, unused slots still hold 0.0, so the range
                // would be meaningless.
                false
            } else {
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
        for (i in offset until offset + longitud) {
            // Each byte maps to exactly one char (0-255), so no multi-byte decoding can split a
            // character across chunks.
            acumulado.append((chunk[i].toInt() and 0xFF).toChar())
        }
        while (true) {
            // With \r\n, an empty line is left after \r is consumed. That line is skipped below.
            val fin = acumulado.indexOfFirst { it == '\r' || it == '\n' || it == '\u0003' }
            if (fin == -1) break
            // STX (0x02) characters are removed anywhere in the line before parsing.
            val linea = acumulado.substring(0, fin).replace("\u0002", "").trim()
            acumulado.delete(0, fin + 1)
            if (linea.isEmpty()) continue
            // Lines the parser rejects are dropped without any notification.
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
        notificarEstado(true, "MODO SIMULACIÓN (sin báscula física)")
        val evaluarEstabilidad = crearEvaluadorEstabilidad(config)
        var pesoActual = 0.0
        while (running) {
            val objetivo = pesoSimuladoObjetivoKg
            // Each tick closes half the gap. From 0 to 10 kg it reads 5, 7.5, 8.75 and so on, and
            // about 15 ticks bring it within 0.5 g, where it snaps to the target.
            pesoActual += (objetivo - pesoActual) * 0.5
            if (abs(objetivo - pesoActual) < 0.0005) pesoActual = objetivo
            // Noise of up to ±0.001 kg is added only while the weight is still moving, so a
            // settled weight repeats exactly and can pass the stability check.
            val ruidoGr = if (abs(objetivo - pesoActual) > 0.0005) {
                (Math.random() - 0.5) * 0.002
            } else {
                0.0
            }
            val pesoLeido = pesoActual + ruidoGr
            val pesoRedondeado = (pesoLeido * 1000.0).roundToInt() / 1000.0
            // 1 means the simulated scale never reports itself as unstable; only the window
            // decides.
            val estable = evaluarEstabilidad(pesoRedondeado, 1)
            val trama = String.format(Locale.US, "SIM %.3f kg", pesoRedondeado)
            notificarPeso(pesoRedondeado, estable, trama)
            try {
                Thread.sleep(config.intervaloMs)
            } catch (_: InterruptedException) {
                break
            }
        }
    }

    // ------------------------------------------------------------------
    // USB / OTG (vía USB Serial intermedio)
    // ------------------------------------------------------------------
    private fun ejecutarUsb(config: PesadoConfig) {
        val comandoPeticion = hexToBytes(config.comandoPeticionHex)
        val evaluarEstabilidad = crearEvaluadorEstabilidad(config)

        while (running) {
            var error = ""
            // abrirUsbSerial reports its failure reason through this callback; error stays empty
            // if nothing is reported.
            val sesion = abrirUsbSerial(context, config) { error = it }
            if (sesion == null) {
                notificarEstado(false, "$error (reintentando...)")
                try {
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
                        // A failed write leaves the inner loop. The session is closed and the
                        // outer loop reopens it.
                        if (escrito < 0) break
                    }
                    val leido = sesion.conn.bulkTransfer(sesion.epIn, buffer, buffer.size, 150)
                    if (leido > 0) {
                        // When isFtdi, the first two bytes of the read are skipped and never
                        // treated as weight data.
                        val offset = if (sesion.isFtdi && leido >= 2) 2 else 0
                        val datosUtiles = leido - offset
                        if (datosUtiles > 0) {
                            procesarChunk(acumulado, buffer, datosUtiles, offset, config, evaluarEstabilidad)
                        }
                    }
                    // Without a request command the scale sends on its own, and the 150 ms read
                    // timeout paces the loop.
                    if (comandoPeticion.isNotEmpty()) {
                        Thread.sleep(config.intervaloMs)
                    }
                }
            } catch (_: InterruptedException) {
                return
            } catch (e: Exception) {
                notificarEstado(false, "Conexión USB perdida: ${e.message}")
            } finally {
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
                // Falls back to the first bonded device when none matches btAddress.
                val dispositivo = adapter?.bondedDevices?.let { vinculados ->
                    vinculados.firstOrNull { it.address == config.btAddress }
                        ?: vinculados.firstOrNull()
                }

                if (dispositivo == null) {
                    notificarEstado(
                        false,
                        "Sin dispositivo Bluetooth vinculado (reintentando...)"
                    )
                    // An interrupt during this wait is caught by the outer InterruptedException
                    // handler and ends the worker.
                    Thread.sleep(2500)
                    continue
                }

                val socket = dispositivo.createRfcommSocketToServiceRecord(SPP_UUID)
                socket.connect()
                notificarEstado(
                    true,
                    "Báscula Bluetooth conectada: ${dispositivo.name ?: dispositivo.address}"
                )

                val input = socket.inputStream
                val output = socket.outputStream
                val acumulado = StringBuilder()
                val buffer = ByteArray(256)
                try {
                    while (running) {
                        if (comandoPeticion.isNotEmpty()) {
                            output.write(comandoPeticion)
                        }
                        // read blocks until data arrives. With a request command, each reply paces
                        // the next write.
                        val leido = input.read(buffer)
                        // -1 means the remote end closed. The socket is closed and the outer loop
                        // reconnects at once, with no pause and no status message.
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
                // use closes the socket on every exit, including exceptions and break.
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
                        val leido = try {
                            input.read(buffer)
                        } catch (_: SocketTimeoutException) {
                            // A read timeout counts as no data, so the loop can recheck running
                            // and send the next request.
                            0
                        }
                        // End of stream closes the socket through use, and the outer loop
                        // reconnects immediately.
                        if (leido < 0) break
                        if (leido > 0) {
                            procesarChunk(acumulado, buffer, leido, 0, config, evaluarEstabilidad)
                        }
                        if (comandoPeticion.isNotEmpty()) {
                            Thread.sleep(config.intervaloMs)
                        }
                    }
                }
            } catch (_: InterruptedException) {
                return
            } catch (e: Exception) {
                notificarEstado(
                    false,
                    "TCP ${config.tcpHost}:${config.tcpPort} sin conexión (${e.message})"
                )
                try {
                    // Waits 2.5 s between failed attempts. An interrupt during the wait ends the
                    // worker.
                    Thread.sleep(2500)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }
}

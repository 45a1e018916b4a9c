/*
 * Drives BasculaManager end to end over each link: TCP against the Python scale process that
 * BasculaStub starts, Bluetooth and USB through the Robolectric shadows declared below, and the
 * simulated mode. Each test calls iniciar with a config from cfg and then polls with esperar until
 * the reading and status callbacks have filled lecturas and estados. The two shadow classes keep
 * their inputs and counters in companion objects that every test shares, so detener resets them
 * after each test as well as stopping the manager. probarComunicacionBascula, the one-shot
 * diagnostic, is checked over the same shadowed links.
 */
package com.example.controlpesadolotes

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.Parcelable
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Los enlaces reales con la báscula a través de BasculaManager: TCP contra stubs/bascula_tcp.py,
 * Bluetooth y USB con las sombras de Robolectric como dispositivo.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [BasculaTest.SombraConexionUsb::class, BasculaTest.SombraSocketBt::class])
class BasculaTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each reading is stored as weight in kg, stability flag and raw frame text, in callback
     * order. A copy-on-write list lets the test read it while callbacks keep appending.
     */
    private val lecturas = CopyOnWriteArrayList<Triple<Double, Boolean, String>>()
    /**
     * Status callbacks as (connected, message). Several tests compare the first entry against an
     * exact message, so the order of arrival matters.
     */
    private val estados = CopyOnWriteArrayList<Pair<Boolean, String>>()
    /**
     * Both callbacks only append, so assertions look at the whole history rather than at a current
     * value.
     */
    private val bascula = BasculaManager(app, { p, e, t -> lecturas += Triple(p, e, t) }, { ok, m -> estados += ok to m })

    @After
    fun detener() {
        // Stops the manager so no reader keeps running after this test.
        bascula.detener()
        // These queues live in the companion object, so frames left unread or transfers recorded
        // here would otherwise show up in the next test.
        SombraConexionUsb.run { entrante.clear(); enviados.clear(); control.clear() }
        // bluetoothQueNoConectaCierraElSocket expects exactly 2 closes, so the counter must start
        // at zero.
        SombraSocketBt.run { fallaConexion = false; cierres.set(0) }
    }

    /**
     * Checks the condition every 20 ms for at most 10 seconds. Each round drains the main looper
     * so that anything the manager posted to it runs. On timeout the message lists every status
     * and the last five readings.
     */
    private fun esperar(condicion: () -> Boolean) {
        val fin = System.currentTimeMillis() + 10_000
        while (!condicion()) {
            check(System.currentTimeMillis() < fin) { "tiempo agotado: estados=$estados lecturas=${lecturas.takeLast(5)}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * muestrasEstables = 3 sets the stability window that
     * simuladoSeAcercaAlPesoYSoloEsEstableConLaVentanaLlena counts back over. intervaloMs stays at
     * 40 from CFG_PRUEBAS.
     */
    private fun cfg(modo: ModoConexion, puerto: Int = 0) =
        CFG_PRUEBAS.copy(modoConexion = modo, tcpPort = puerto, muestrasEstables = 3)

    @Test
    fun tcpPideCadaTramaYLaDaEstableCuandoLaBasculaLoEsta() {
        BasculaStub("--peso", "1.234", "--peticion", "05").use { stub ->
            bascula.iniciar(cfg(ModoConexion.TCP_WIFI, stub.puerto).copy(comandoPeticionHex = "0x05"))
            esperar { lecturas.any { it.first == 1.234 && it.second } }
            // The first status must name the host and the port that the process reported.
            assertEquals(true to "Báscula TCP conectada en 127.0.0.1:${stub.puerto}", estados.first())
            // The third element keeps the frame text as received, prefix included.
            assertEquals("ST,GS,+0001.234 kg", lecturas.first().third)
            // Recién cambiado el peso la báscula manda US: no es estable aunque se repita.
            lecturas.clear()
            // The new weight is written with a decimal comma, and the readings are matched against
            // 0.5.
            stub.peso("0,5")
            esperar { lecturas.any { it.first == 0.5 } }
            // The first reading at the new weight must be unstable even if later frames repeat it.
            assertFalse(lecturas.first { it.first == 0.5 }.second)
            esperar { lecturas.any { it.first == 0.5 && it.second } }
        }
    }

    @Test
    fun simuladoSeAcercaAlPesoYSoloEsEstableConLaVentanaLlena() {
        bascula.setPesoSimulado(2.0)
        bascula.iniciar(cfg(ModoConexion.SIMULADO))
        esperar { lecturas.any { it.second } }
        assertEquals(true to "MODO SIMULACIÓN (sin báscula física)", estados.first())
        assertEquals(1.0, lecturas.first().first, 0.002) // cada lectura recorre la mitad de lo que falta
        // Finds the first stable reading and takes it together with the two before it. subList(i -
        // 2, ...) would throw if the first stable reading came before the third, so the test also
        // shows that stability needs a full window.
        val i = lecturas.indexOfFirst { it.second }
        val ventana = lecturas.subList(i - 2, i + 1).map { it.first } // muestrasEstables = 3
        // Starting from 0 toward 2.0 the readings go 1.0, 1.5, 1.75, 1.875, and so on. The window
        // must span at most 0.002 kg with every value above 1.99.
        assertTrue(ventana.max() - ventana.min() <= 0.002 && ventana.all { it > 1.99 })
    }

    @Test
    fun tcpReconectaCuandoVuelveLaBascula() {
        // Opens and closes a server socket only to learn a free port, so that both processes below
        // can be started on the same port one after the other.
        val puerto = ServerSocket(0).use { it.localPort }
        // The first process is closed when use ends, right after a connected status arrives.
        BasculaStub("--puerto", "$puerto").use { bascula.iniciar(cfg(ModoConexion.TCP_WIFI, puerto)); esperar { estados.any { it.first } } }
        // Waits until the latest status reports this host and port without a connection.
        esperar { estados.last().let { !it.first && it.second.startsWith("TCP 127.0.0.1:$puerto sin conexión") } }
        // A second process on the same port with weight 2. The manager must reconnect on its own
        // and end with a connected status.
        BasculaStub("--puerto", "$puerto", "--peso", "2").use { esperar { lecturas.any { it.first == 2.0 } && estados.last().first } }
    }

    @Test
    fun reiniciarDejaUnSoloLectorDeLaBascula() {
        BasculaStub("--peso", "1.000").use { stub ->
            bascula.iniciar(cfg(ModoConexion.TCP_WIFI, stub.puerto))
            esperar { lecturas.isNotEmpty() }
            // Reads the private worker thread by reflection before restarting.
            val anterior = ReflectionHelpers.getField<Thread>(bascula, "worker")
            bascula.iniciar(cfg(ModoConexion.TCP_WIFI, stub.puerto))
            anterior.join(3_000)
            // The old thread must have ended within 3 seconds, so a second iniciar replaces the
            // reader instead of adding one.
            assertFalse(anterior.isAlive)
        }
    }

    private val adaptador = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Empareja los dispositivos dados y devuelve el socket (único en la sombra) para darle datos. */
    private fun vincular(vararg dispositivos: Pair<String, String>): BluetoothSocket {
        // BLUETOOTH_CONNECT is granted first. bluetoothSinVinculadosLoDice calls this with no
        // devices just to get the permission and an empty bonded set.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adaptador).setBondedDevices(dispositivos.map { (mac, nombre) ->
            adaptador.getRemoteDevice(mac).also { shadowOf(it).setName(nombre) }
        }.toSet())
        // Always created from the ...:01 address, even when the manager is pointed at ...:02.
        // Tests write frames into this socket's feeder.
        return adaptador.getRemoteDevice("00:11:22:33:44:01").createRfcommSocketToServiceRecord(SPP_UUID)
    }

    @Test
    fun bluetoothUsaElVinculadoDeLaMacYTroceaLasTramas() {
        val entrada = shadowOf(vincular("00:11:22:33:44:01" to "Otra", "00:11:22:33:44:02" to "Bascula2")).inputStreamFeeder
        // btAddress selects the second bonded device, not the first.
        bascula.iniciar(cfg(ModoConexion.BLUETOOTH).copy(btAddress = "00:11:22:33:44:02"))
        esperar { estados.isNotEmpty() }
        // The status names Bascula2, showing that the configured MAC chose the device.
        assertEquals(true to "Báscula Bluetooth conectada: Bascula2", estados.first())
        // STX/ETX partida en dos bloques, CR LF, una línea que no es peso y ruido sin terminador.
        listOf("\u0002ST,+0001.", "000 kg\u0003", "US,-  0000,500 kg\r\n", "ERR\r\n", "9" + "x".repeat(1100), "  250 g\n")
            .forEach { entrada.write(it.toByteArray()); entrada.flush(); Thread.sleep(50) }
        esperar { lecturas.size >= 3 }
        // The first two chunks join into "ST,+0001.000 kg", giving 1.0. The US line "-  0000,500"
        // gives -0.5, and ERR gives nothing. The 1101 characters with no terminator must be
        // discarded, or "  250 g" would not come out alone as 0.25. The list match also rules out
        // any extra reading.
        assertEquals(listOf(1.0, -0.5, 0.25), lecturas.map { it.first })
        // The raw text has STX and ETX removed and the two chunks joined.
        assertEquals("ST,+0001.000 kg", lecturas[0].third)
    }

    @Test
    fun bluetoothQueNoConectaCierraElSocket() {
        vincular("00:11:22:33:44:01" to "Bascula")
        // From here on every connect throws, with "báscula apagada" as the message.
        SombraSocketBt.fallaConexion = true
        bascula.iniciar(cfg(ModoConexion.BLUETOOTH))
        esperar { estados.isNotEmpty() }
        // The status message carries the exception text.
        assertEquals(false to "Bluetooth desconectado: báscula apagada", estados.first())
        bascula.detener()
        assertEquals("Error probando comunicación: báscula apagada", probarComunicacionBascula(app, cfg(ModoConexion.BLUETOOTH), 1))
        // The count of 2 covers the socket from the manager's failed attempt and the one from the
        // diagnostic.
        assertEquals(2, SombraSocketBt.cierres.get())
    }

    /** Sombra de prueba: con [fallaConexion] el connect falla, como con la báscula apagada; cuenta los cierres. */
    @Implements(BluetoothSocket::class)
    class SombraSocketBt : ShadowBluetoothSocket() {
        @Implementation
        override fun connect() = if (fallaConexion) throw IOException("báscula apagada") else super.connect()

        @Implementation
        override fun close() { cierres.incrementAndGet(); super.close() }

        companion object {
            /**
             * Volatile because the test thread sets it while the manager's connection code reads
             * it.
             */
            @Volatile var fallaConexion = false
            val cierres = AtomicInteger()
        }
    }

    @Test
    fun bluetoothSinVinculadosLoDice() {
        // Called with no devices: the permission is granted and the bonded set is empty.
        vincular()
        bascula.iniciar(cfg(ModoConexion.BLUETOOTH))
        esperar { estados.isNotEmpty() }
        assertEquals(false to "Sin dispositivo Bluetooth vinculado (reintentando...)", estados.first())
    }

    @Test
    fun diagnosticoBluetoothMuestraBytesYPeso() {
        // The frame is queued before the diagnostic starts, so its single read finds it.
        shadowOf(vincular("00:11:22:33:44:01" to "Bascula")).inputStreamFeeder.apply { write("\u0002ST,+0000.800 kg\u0003\r\n".toByteArray()); flush() }
        val texto = probarComunicacionBascula(app, cfg(ModoConexion.BLUETOOTH), 1)
        // Control characters are shown as <STX>, <ETX>, <CR> and <LF>. After a blank gap comes the
        // parsed weight with three decimals.
        assertEquals("<STX>ST,+0000.800 kg<ETX><CR><LF>\n\n\n>> Peso interpretado: 0.800 kg", texto)
        // In simulated mode the diagnostic returns at once without touching any link.
        assertEquals("Modo simulación activo: no se prueba puerto físico.", probarComunicacionBascula(app, cfg(ModoConexion.SIMULADO), 1))
    }

    /** Sombra de prueba: los bulkTransfer de entrada devuelven lo encolado en [entrante]. */
    @Implements(UsbDeviceConnection::class)
    class SombraConexionUsb : ShadowUsbDeviceConnection() {
        @Implementation
        override fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
            // OUT transfers record a copy of the first length bytes and report all of them as
            // sent.
            if (ep.direction == UsbConstants.USB_DIR_OUT) return length.also { enviados += buffer.copyOf(length) }
            // With nothing queued the call sleeps for the full timeout and returns 0, like a read
            // that times out.
            val datos = entrante.poll() ?: return 0.also { Thread.sleep(timeout.toLong()) }
            // The whole queued array is copied in, so copyInto throws if a queued array is longer
            // than the buffer.
            datos.copyInto(buffer)
            return datos.size
        }

        @Implementation
        override fun controlTransfer(tipo: Int, peticion: Int, valor: Int, indice: Int, b: ByteArray?, l: Int, t: Int): Int =
            l.also { control += listOf(tipo, peticion, valor) }

        companion object {
            /**
             * Queued input arrays are handed out in order, one per IN bulkTransfer.
             */
            val entrante = ConcurrentLinkedQueue<ByteArray>()
            val enviados = ConcurrentLinkedQueue<ByteArray>()
            val control = ConcurrentLinkedQueue<List<Int>>()
        }
    }

    /**
     * The first argument is the endpoint address. Its direction bit is what UsbEndpoint.direction
     * and the shadow's bulkTransfer check. The remaining arguments are bulk type, packet size 64
     * and interval 0.
     */
    private fun endpoint(direccion: Int) = ReflectionHelpers.callConstructor(
        UsbEndpoint::class.java, ClassParameter.from(Int::class.java, direccion),
        ClassParameter.from(Int::class.java, UsbConstants.USB_ENDPOINT_XFER_BULK),
        ClassParameter.from(Int::class.java, 64), ClassParameter.from(Int::class.java, 0)
    )

    private fun interfaz(vararg endpoints: UsbEndpoint) = Shadow.newInstanceOf(UsbInterface::class.java).also {
        // UsbInterface has no public way to set endpoints, so the private array is filled in
        // directly.
        ReflectionHelpers.setField(it, "mEndpoints", arrayOf<Parcelable>(*endpoints))
    }

    /** Dispositivo FTDI: la primera interfaz solo tiene salida; la segunda, entrada y salida. */
    private fun conectarUsb(permiso: Boolean): UsbDevice {
        val dispositivo = Shadow.newInstanceOf(UsbDevice::class.java)
        ReflectionHelpers.setField(dispositivo, "mName", "/dev/bus/usb/001/002")
        ReflectionHelpers.setField(dispositivo, "mVendorId", 0x0403)
        // The first interface has only an OUT endpoint. To read, the manager has to move on to the
        // second interface, which has both directions.
        ReflectionHelpers.setField(dispositivo, "mInterfaces", arrayOf(
            interfaz(endpoint(UsbConstants.USB_DIR_OUT or 1)),
            interfaz(endpoint(UsbConstants.USB_DIR_IN or 2), endpoint(UsbConstants.USB_DIR_OUT or 3))
        ))
        // Registers the device with UsbManager, with or without permission granted, as the test
        // asks.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(dispositivo, permiso)
        return dispositivo
    }

    @Test
    fun usbFtdiConfiguraElChipPideYLeeSaltandoLosBytesDeEstado() {
        // Two bytes come before the frame. The expected raw text starts at "ST", so the manager
        // must drop them.
        SombraConexionUsb.entrante.add(byteArrayOf(0x01, 0x60) + "ST,+0000.750 kg\r\n".toByteArray())
        conectarUsb(permiso = true)
        bascula.iniciar(cfg(ModoConexion.USB_OTG).copy(comandoPeticionHex = "50"))
        esperar { lecturas.isNotEmpty() }
        assertEquals(true to "Báscula USB conectada (9600 baudios)", estados.first())
        assertEquals(0.75 to "ST,+0000.750 kg", lecturas.first().first to lecturas.first().third)
        // One recorded control transfer must match this type, request and value exactly. 0x40 is
        // the USB host-to-device vendor request type.
        assertTrue(SombraConexionUsb.control.contains(listOf(0x40, 3, 312)))
        // The first OUT bulk transfer must be the single byte 0x50 from comandoPeticionHex, shown
        // as uppercase hex.
        assertEquals("50", SombraConexionUsb.enviados.first().joinToString("") { "%02X".format(it) })
    }

    @Test
    fun diagnosticoUsbMuestraLosDatosSinLosBytesDeEstado() {
        SombraConexionUsb.entrante.add(byteArrayOf(0x01, 0x60) + "ST,+0000.750 kg\r\n".toByteArray())
        conectarUsb(permiso = true)
        // The diagnostic text also starts at "ST": the two leading bytes are not shown.
        assertEquals(
            "ST,+0000.750 kg<CR><LF>\n\n\n>> Peso interpretado: 0.750 kg",
            probarComunicacionBascula(app, cfg(ModoConexion.USB_OTG), 1)
        )
    }

    @Test
    fun usbSinPermisoLoPide() {
        conectarUsb(permiso = false)
        bascula.iniciar(cfg(ModoConexion.USB_OTG))
        esperar { estados.isNotEmpty() }
        // Without permission, the status says permission is being requested and that it will keep
        // retrying.
        assertEquals(false to "Solicitando permiso USB en la tablet... Acepte el diálogo y reintente. (reintentando...)", estados.first())
    }
}

/*
 * Checks how PesadoConfig loads and saves its settings file, and how construirConfig turns typed
 * text into a config. cargar is tried on a missing file, a file written by guardar, plain
 * key=value text and an encrypted block with damaged characters. Every test uses the same file
 * from archivoConfig, so each one writes or deletes it first.
 */
package com.example.controlpesadolotes

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** ControlPesado.cfg (cifrado, sin cabecera, corrupto) y construirConfig con lo tecleado. */
@RunWith(AndroidJUnit4::class)
class ConfigTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val archivo = PesadoConfig.archivoConfig(app)

    @Test
    fun elPrimerArranqueEscribeLosValoresPorDefecto() {
        // Deleting the file makes cargar behave as on first start.
        archivo.delete()
        assertEquals(PesadoConfig(), PesadoConfig.cargar(app))
        // The defaults are written back at once, under the PESADOCFG1: header.
        assertTrue(archivo.readText().startsWith("PESADOCFG1:"))
    }

    @Test
    fun loGuardadoSeCifraYSeVuelveALeerIgual() {
        val cfg = CFG_PRUEBAS.copy(modoConexion = ModoConexion.TCP_WIFI, comandoPeticionHex = "0x05", unidadArticulo = UnidadPeso.GRAMOS, taraEnvaseGr = 12.5)
        cfg.guardar(app)
        // The database password from CFG_PRUEBAS must not appear as plain text in the file.
        assertFalse(archivo.readText().contains("pesado123"))
        // A round trip must give an equal config, including the gram unit and the 12.5 g tara.
        assertEquals(cfg, PesadoConfig.cargar(app))
    }

    @Test
    fun unArchivoSinCabeceraSeLeeTalCualConSusLimites() {
        // Text without the header is read as plain key=value lines.
        archivo.writeText("dbServer=bd.local\nintervaloMs=5\nmuestrasEstables=1\nmodoConexion=OTRO\n")
        val cfg = PesadoConfig.cargar(app)
        assertEquals("bd.local", cfg.dbServer)
        // Out-of-range values are raised: intervaloMs 5 becomes 20, and muestrasEstables 1 becomes
        // 2.
        assertEquals(20 to 2, cfg.intervaloMs to cfg.muestrasEstables)
        // An unknown connection mode falls back to USB_OTG.
        assertEquals(ModoConexion.USB_OTG, cfg.modoConexion)
    }

    @Test
    fun unBloqueCorruptoDaLosValoresPorDefecto() {
        val cifrado = PesadoConfig.encryptConfigText("dbServer=bd.local\n")
        // Replaces four characters of the encrypted text. The damaged file must give the defaults
        // rather than an error.
        archivo.writeText(cifrado.substring(0, 15) + "ZZZZ" + cifrado.substring(19))
        assertEquals(PesadoConfig(), PesadoConfig.cargar(app))
    }

    @Test
    fun construirConfigTomaValoresPorDefectoYLimitesConLoMalTecleado() {
        fun t(v: String) = mutableStateOf(v)
        // Arguments are positional and must follow construirConfig's parameter order.
        val cfg = construirConfig(
            t(" 127.0.0.1 "), t("x"), t("pastelerias"), t("pesado"), t(" clave "), mutableStateOf(ModoConexion.TCP_WIFI),
            t("/dev/usb"), t(""), t("127.0.0.1"), t(""), t(" 19200 "), t(""), mutableIntStateOf(2), mutableIntStateOf(1),
            t(" 05 "), t("5"), mutableStateOf(UnidadPeso.GRAMOS), mutableStateOf(UnidadPeso.KG), t("2,5"), t("1.000,5"),
            t(""), t("abc"), t("1"), t("3,0"), mutableStateOf(false)
        )
        // Typed values are trimmed, as " 19200 " → 19200 and " 05 " → "05", but the password keeps
        // its spaces. Decimal commas are accepted ("2,5" → 2.5, "3,0" → 3.0), and an interval of 5
        // is raised to 20.
        assertEquals(
            CFG_PRUEBAS.copy(
                dbPassword = " clave ", modoConexion = ModoConexion.TCP_WIFI, usbDeviceName = "/dev/usb", baudRate = 19200,
                paridad = 2, stopBits = 1, comandoPeticionHex = "05", intervaloMs = 20, unidadTrama = UnidadPeso.GRAMOS,
                toleranciaPorc = 2.5, taraEnvaseGr = 0.0, pesoMinimoGr = 20.0, umbralCeroGr = 10.0, muestrasEstables = 2,
                toleranciaEstableGr = 3.0, sonidoActivo = false
            ),
            cfg
        )
    }
}

/*
 * Drives MainActivity on a landscape tablet screen through a Compose test rule, with one test per
 * job of the weighing screen: the lot panel, weighings written to the database, the low-weight
 * alarm, rotation by accelerometer, exit, finishing a lot, the admin password, saved settings, a
 * database that fails to connect and the diagnostics. Every step finds a node by its visible text
 * plus the action it needs, scrolls it into view and acts on it. esperar then polls until the
 * expected text appears. Database checks go through consultar, which returns the query result as
 * text.
 */
package com.example.controlpesadolotes

import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Cada trabajo de la pantalla de pesado, desde MainActivity, con MariaDB y la báscula simulada. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class PantallaTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule starts before and ends after the activity rule, so AjustesRule is already in
     * effect when MainActivity launches.
     */
    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(AjustesRule()).around(compose)

    /**
     * Fails the test if the text has not appeared within 15 000 ms. By default it matches a
     * substring, so esperar("GIRAR") also finds the "🔄 GIRAR" button.
     */
    private fun esperar(texto: String, exacto: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(texto, substring = !exacto)).fetchSemanticsNodes().isNotEmpty()
    }

    // En el diálogo de configuración el nodo puede quedar fuera de la parte visible de su scroll.
    private fun visible(nodo: SemanticsNodeInteraction) = nodo.apply { runCatching { performScrollTo() } }

    /**
     * hasText matches the whole text and is case-sensitive, so "SALIR" on the screen and "Salir"
     * in the exit dialog are different nodes. onNode fails if zero or several nodes match.
     */
    private fun pulsar(texto: String) = visible(compose.onNode(hasText(texto) and hasClickAction())).performClick()

    /**
     * Matching the whole text keeps "Contraseña" apart from "Contraseña de administrador". The
     * field's old content is replaced, not appended to.
     */
    private fun escribir(etiqueta: String, texto: String) =
        visible(compose.onNode(hasText(etiqueta) and hasSetTextAction())).performTextReplacement(texto)

    /**
     * The password field is found by its Password semantics, so exactly one such field must be on
     * screen.
     */
    private fun escribirClave(texto: String) =
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.Password)).performTextReplacement(texto)

    /**
     * Leaves the settings dialog open, with the default admin password already accepted.
     */
    private fun abrirConfiguracion() {
        pulsar("CONFIG. BÁSCULA")
        escribirClave("admin")
        pulsar("Acceder")
        esperar("1. Comunicación con la báscula")
    }

    /**
     * On launch the first of the five lots is active, the database label is shown and the scale
     * waits for an article.
     */
    @Test
    fun arrancaConLotesYActivaElPrimero() {
        esperar("FINALIZAR LOTE L24001")
        esperar("☰ LOTES (5)")
        esperar("BD: pastelerias @ 127.0.0.1")
        esperar("COLOQUE EL ARTÍCULO")
    }

    @Test
    fun elPanelListaLosLotesYUnToqueActivaOtro() {
        esperar("FINALIZAR LOTE L24001")
        pulsar("☰ LOTES (5)")
        esperar("SELECCIÓN DE LOTE PENDIENTE")
        esperar("Roscón de Reyes nata", exacto = true)
        esperar("2.000", exacto = true)
        // The lot code is looked up in the unmerged tree, where it is a separate text node, and
        // not in the merged row.
        compose.onNodeWithText("L24003", useUnmergedTree = true).performClick()
        esperar("FINALIZAR LOTE L24003")
        esperar("Nominal: 2.000 kg", exacto = false)
        // Choosing a lot also closes the panel.
        assertTrue(compose.onAllNodesWithText("SELECCIÓN DE LOTE PENDIENTE").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun pesadaCorrectaSeGrabaYCuenta() {
        esperar("COLOQUE EL ARTÍCULO")
        pulsar("TEÓRICO")
        esperar("PESO CORRECTO")
        esperar("Última pesada: 1.000 kg  CORRECTA")
        // The TEÓRICO button weighs exactly the nominal weight. One conforming row must exist for
        // lot id 1.
        assertEquals("1", consultar("SELECT COUNT(*) FROM ge_stock_envasado_pesadas WHERE id_stock_envasado = 1 AND conforme = 1"))
    }

    @Test
    fun pesadaInsuficienteDaAlarmaHastaAceptar() {
        esperar("COLOQUE EL ARTÍCULO")
        pulsar("-5%")
        esperar("¡ALARMA DE PESO INSUFICIENTE!")
        // The rejected weighing is already stored with conforme = 0 before the operator accepts
        // the alarm.
        assertEquals("0", consultar("SELECT conforme FROM ge_stock_envasado_pesadas WHERE id_stock_envasado = 1"))
        pulsar("ARTÍCULO RETIRADO Y DESECHADO (ACEPTAR)")
        esperar("VACÍE EL PLATO")
        pulsar("RETIRAR")
        esperar("COLOQUE EL ARTÍCULO")
    }

    @Test
    fun girarPideLaOtraOrientacionHastaQueSeGiraLaTableta() {
        // Robolectric's sensor manager starts with no accelerometer, so one is registered and
        // events are pushed by hand.
        val sensores = shadowOf(compose.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val acelerometro = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensores.addSensor(it) }
        // Sends a gravity vector; most of it on x means lying landscape, most of it on y means
        // upright portrait.
        fun gravedad(x: Float, y: Float) =
            sensores.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acelerometro, floatArrayOf(x, y, 0f)).setTimestamp(1).build())
        esperar("GIRAR")
        pulsar("🔄 GIRAR")
        compose.waitForIdle()
        // Pressing GIRAR asks for portrait from the sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, compose.activity.requestedOrientation)
        gravedad(9.8f, 0f) // sigue apaisada en su soporte: el sensor no la devuelve
        // Advancing the Compose clock 1 600 ms with a landscape reading must not bring back the
        // free orientation.
        compose.mainClock.advanceTimeBy(1_600)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, compose.activity.requestedOrientation)
        gravedad(0f, 9.8f) // el operario la pone en vertical
        // Checked right after the portrait reading, without advancing the clock.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, compose.activity.requestedOrientation)
    }

    @Test
    fun salirCierraLaActivity() {
        pulsar("SALIR")
        esperar("¿Desea salir de la aplicación?")
        pulsar("Salir")
        // Done once the activity is finishing.
        compose.waitUntil(5_000) { compose.activity.isFinishing }
    }

    @Test
    fun finalizarGrabaLaCantidadYQuitaElLote() {
        esperar("COLOQUE EL ARTÍCULO")
        pulsar("TEÓRICO")
        esperar("PESO CORRECTO")
        pulsar("FINALIZAR LOTE L24001")
        // One weighing out of the lot's 20 units leaves 20 − 1 = 19 unweighed.
        esperar("ATENCIÓN: quedan 19 unidades sin pesar.")
        pulsar("Finalizar")
        esperar("Lote L24001 finalizado. Cantidad producida registrada: 1 unidades.")
        // finalizado becomes 1 and cantidad_producida becomes the number of weighings made, 1.000.
        assertEquals("1 1.000", consultar("SELECT CONCAT(finalizado, ' ', cantidad_producida) FROM ge_stock_envasado WHERE id = 1"))
        pulsar("OK")
        esperar("SELECCIÓN DE LOTE PENDIENTE")
        esperar("L24002", exacto = true)
        // After finishing, no node mentions L24001, while L24002 is listed.
        assertTrue(compose.onAllNodes(hasText("L24001", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun contrasenaIncorrectaLaBuenaYLaQueLaCambia() {
        pulsar("CONFIG. BÁSCULA")
        escribirClave("otra")
        pulsar("Acceder")
        esperar("Contraseña incorrecta.")
        escribirClave("admin")
        pulsar("Acceder")
        esperar("1. Comunicación con la báscula")
        esperar("Báscula: MODO SIMULACIÓN")
        // The new password takes effect at once: the next login rejects "admin" and accepts
        // "otra".
        escribir("Contraseña de administrador", "otra")
        pulsar("GUARDAR")
        pulsar("CONFIG. BÁSCULA")
        escribirClave("admin")
        pulsar("Acceder")
        esperar("Contraseña incorrecta.")
        escribirClave("otra")
        pulsar("Acceder")
        esperar("1. Comunicación con la báscula")
    }

    @Test
    fun guardarConfiguracionLaEscribeYElSiguienteArranqueLaUsa() {
        esperar("COLOQUE EL ARTÍCULO")
        abrirConfiguracion()
        escribir("Tolerancia ±%", "5")
        pulsar("GUARDAR")
        esperar("COLOQUE EL ARTÍCULO")
        // The saved tolerance is read back from storage before the activity is recreated.
        assertEquals(5.0, PesadoConfig.cargar(compose.activity).toleranciaPorc, 0.0)
        compose.activityRule.scenario.recreate() // nuevo arranque: lee ControlPesado.cfg
        esperar("COLOQUE EL ARTÍCULO")
        pulsar("-5%")
        // With ±5 %, the −5 % reading is now judged in tolerance.
        esperar("CORRECTO (EN TOLERANCIA)")
    }

    @Test
    fun otraBaseDeDatosSinConexionLimpiaElLoteYAvisa() {
        esperar("FINALIZAR LOTE L24001")
        abrirConfiguracion()
        // A wrong database password, once saved, leaves the screen without an active lot.
        escribir("Contraseña", "mala")
        pulsar("GUARDAR")
        esperar("BD: ERROR DE CONEXIÓN")
        esperar("No se pudo conectar con la base de datos")
        esperar("SIN LOTE ACTIVO")
    }

    @Test
    fun diagnosticoDeBaseDeDatosYDeBasculaTcp() {
        // use closes the stub scale when the block ends, even if an assertion fails.
        BasculaStub("--peso", "1.234").use { bascula ->
            abrirConfiguracion()
            pulsar("Probar conexión BD")
            esperar("Conexión correcta con pastelerias @ 127.0.0.1:3306 (usuario: pesado)")
            escribir("Contraseña", "mala")
            pulsar("Probar conexión BD")
            esperar("Error de conexión a BD:")
            pulsar(ModoConexion.TCP_WIFI.etiqueta)
            // The TCP field gets the stub's port, so "Probar peso ahora" reads from it.
            escribir("Puerto TCP", bascula.puerto.toString())
            pulsar("Probar peso ahora")
            esperar(">> Peso interpretado: 1.234 kg")
            // The raw frame is shown with its line ends written out.
            esperar("ST,GS,+0001.234 kg<CR><LF>")
        }
    }
}

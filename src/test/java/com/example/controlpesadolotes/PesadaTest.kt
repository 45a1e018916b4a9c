/*
 * Tests the judgement of single readings by EstadoApp.leer, with the first lot active: nominal
 * 1.000 kg and 20 units. Each test feeds weights in kg and then checks the screen state fields,
 * the counters and the rows in ge_stock_envasado_pesadas. A reading of 0 kg or close to it sits
 * between placements, because only the first stable reading after the plate empties is judged.
 */
package com.example.controlpesadolotes

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Reglas del juicio de cada lectura (alRecibirPeso) con el lote L24001 activo (1.000 kg, 20 uds.). */
@RunWith(AndroidJUnit4::class)
class PesadaTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh EstadoApp.
     */
    private val e = EstadoApp()

    @Before
    fun loteActivo() = e.conPrimerLoteActivo()

    private fun leer(kg: Double, estable: Boolean = true) = hecho { e.leer(it, kg, estable) }

    private fun filas() = consultar("SELECT COUNT(*) FROM ge_stock_envasado_pesadas")

    @Test
    fun elMinimoEsElNominalMenosLaToleranciaYSeGrabaCadaResultado() {
        leer(0.980)
        assertEquals("CORRECTO (EN TOLERANCIA)" to EstadoSemaforo.VERDE, e.textoEstado.value to e.estadoSemaforo.value)
        // A tolerance of 2 % gives a minimum of 1.000 × 0.98 = 0.980 kg. The minimum itself is
        // accepted.
        assertEquals("0.980 kg  (-2.00 %)", e.detalleEstado.value)
        leer(0.0)
        // 0.979 is 2.10 % under nominal, just below the minimum.
        leer(0.979)
        assertEquals("PESO INSUFICIENTE" to EstadoSemaforo.ROJO, e.textoEstado.value to e.estadoSemaforo.value)
        assertTrue(e.alarmaActiva.value)
        assertTrue(e.textoAlarma.value.endsWith("Peso leído: 0.979 kg   ·   Mínimo admitido: 0.980 kg\nDéficit: 2.10 %"))
        assertEquals(1 to 1, e.pesadasOK.intValue to e.rechazadas.intValue)
        // Both results are stored in order, each with its sign, its deviation and the device's
        // puesto.
        assertEquals(
            "1 0.980 -2.00 ANDROID-robolectric|0 0.979 -2.10 ANDROID-robolectric",
            consultar("SELECT GROUP_CONCAT(CONCAT_WS(' ', conforme, peso_real, desviacion_porc, puesto) ORDER BY id SEPARATOR '|') FROM ge_stock_envasado_pesadas")
        )
    }

    @Test
    fun laTaraSeDescuentaYNoSeJuzgaPorDebajoDelPesoMinimo() {
        e.config.value = CFG_PRUEBAS.copy(taraEnvaseGr = 50.0)
        // 0.065 − 0.050 tare = 0.015 kg net.
        leer(0.065) // 15 g netos: sobre el umbral de cero (10 g) pero bajo el peso mínimo (20 g)
        assertEquals("0", filas())
        assertTrue(e.armado.value)
        leer(1.050)
        // 1.050 gross minus 50 g of tare gives 1.000 kg net, and the gross weight is stored as
        // well.
        assertEquals(1.0, e.pesoNetoKg.doubleValue, 1e-9)
        assertEquals("PESO CORRECTO", e.textoEstado.value)
        assertEquals("1.000 1.050", consultar("SELECT CONCAT_WS(' ', peso_real, peso_bruto) FROM ge_stock_envasado_pesadas"))
    }

    @Test
    fun unaSolaPesadaPorColocacionHastaVolverACero() {
        // An unstable reading is never judged.
        leer(1.0, estable = false)
        assertEquals("0", filas())
        leer(1.0)
        leer(1.0)
        assertEquals("1", filas())
        // 5 g is below the zero threshold, so the scale re-arms for the next article.
        leer(0.005)
        assertEquals("COLOQUE EL ARTÍCULO" to EstadoSemaforo.ESPERA, e.textoEstado.value to e.estadoSemaforo.value)
        leer(1.001)
        assertEquals("2" to 2, filas() to e.pesadasOK.intValue)
        // The lot's own counter follows the weighings.
        assertEquals(2, e.lotes.value.first().pesadasOk)
    }

    @Test
    fun conLaAlarmaActivaNoSeJuzgaNiSeCambiaElAviso() {
        // With the alarm set, readings are ignored until it is accepted.
        e.alarmaActiva.value = true
        e.textoEstado.value = "PESO INSUFICIENTE"
        leer(1.0)
        leer(0.0)
        leer(1.0)
        assertEquals("0" to "PESO INSUFICIENTE", filas() to e.textoEstado.value)
    }

    @Test
    fun alLlegarALasUnidadesAvisaYLuegoCuentaElExcedente() {
        e.unidadesTeoricas.intValue = 1
        leer(1.0)
        // With one unit planned, the first weighing completes the lot.
        assertEquals("1.000 kg  (+0.00 %)  ·  LOTE COMPLETADO: pulse FINALIZAR LOTE", e.detalleEstado.value)
        leer(0.0)
        leer(1.0)
        assertTrue(e.detalleEstado.value.endsWith("·  1 uds. por encima de lo fabricado"))
        assertTrue(e.textoUltima.value.startsWith("Última pesada: 1.000 kg  CORRECTA  a las "))
    }

    @Test
    fun siNoSePuedeGrabarNoCuentaNada() {
        // Points the database at port 3399 so the insert fails.
        e.config.value = CFG_PRUEBAS.copy(dbPort = 3399)
        leer(0.5)
        assertEquals("ERROR AL GRABAR" to EstadoSemaforo.AVISO, e.textoEstado.value to e.estadoSemaforo.value)
        assertTrue(e.detalleEstado.value.startsWith("No se ha guardado la pesada: "))
        // A failed save changes no counter and raises no alarm.
        assertEquals(0 to 0, e.pesadasOK.intValue to e.rechazadas.intValue)
        assertFalse(e.alarmaActiva.value)
    }
}

/*
 * Checks how lots are loaded and activated against the MariaDB schema: cargarLotes for the pending
 * list, refrescarLotes through EstadoApp.refrescar, and activarLote through EstadoApp.activar.
 * Each test starts from a reset database. pesada inserts weighing rows directly, so the counts
 * that activarLote reads back are known in advance.
 */
package com.example.controlpesadolotes

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Reglas de la carga y activación de lotes (refrescarLotes, activarLote) contra MariaDB. */
@RunWith(AndroidJUnit4::class)
class LotesTest {
    private val e = EstadoApp()

    @Before
    fun bd() {
        reiniciarBD()
        cargarLotes(CFG_PRUEBAS) // la app crea ge_stock_envasado_pesadas al cargar
    }

    private fun lote(id: Int) = cargarLotes(CFG_PRUEBAS).first { it.idStockEnvasado == id }

    /**
     * Uses the stock id as the lot id too. conforme 1 counts as correct and 0 as rejected.
     */
    private fun pesada(id: Int, articulo: Int, conforme: Int) = ejecutar(
        "INSERT INTO ge_stock_envasado_pesadas (id_stock_envasado, id_lote, id_articulo, peso_teorico, peso_real, conforme) " +
            "VALUES ($id, $id, $articulo, 1, 1, $conforme)"
    )

    @Test
    fun consultaDeLotesPendientes() {
        val lotes = cargarLotes(CFG_PRUEBAS)
        assertEquals(listOf("L24001", "L24002", "L24003", "L24004", "L24005"), lotes.map { it.codigoAntiguo })
        // Lot L24004: 0.25 as the article weight and 100 theoretical units.
        assertEquals(LotePendiente(4, 4, 4, "L24004", "14/12/2026", "Magdalenas caseras bandeja", "", 0.25, 100, 0), lotes[3])
        // Lot 5's article has no weight; activarArticuloSinPesoLoDejaInactivo relies on this.
        assertEquals(0.0, lotes[4].pesoTeoricoRaw, 0.0)
    }

    @Test
    fun refrescarSinLotesLimpiaElLote() {
        e.loteActivo.value = true
        e.idStock.intValue = 2
        // Finalizing every row leaves no pending lot.
        ejecutar("UPDATE ge_stock_envasado SET finalizado = 1")
        hecho { e.refrescar(it, autoActivar = true, abrirListaSiVacio = true) }
        assertFalse(e.loteActivo.value)
        assertEquals("NINGÚN LOTE SELECCIONADO" to "PULSE \"☰ LOTES\" PARA SELECCIONAR LOTE", e.nombreArticulo.value to e.textoEstado.value)
        // With no lot to choose from, the list stays closed even though abrirListaSiVacio is true.
        assertFalse(e.mostrarPanelLotes.value)
        assertTrue(e.statusDBOk.value)
    }

    @Test
    fun refrescarConAutoActivarMantieneElLoteElegidoOTomaElPrimero() {
        e.idStock.intValue = 3
        hecho { e.refrescar(it, autoActivar = true, abrirListaSiVacio = false) }
        // With autoActivar the lot already chosen (id 3) is kept, with its 2.0 kg theoretical
        // weight.
        assertEquals("L24003" to 2.0, e.codigoLote.value to e.pesoTeoricoKg.doubleValue)
        ejecutar("UPDATE ge_stock_envasado SET finalizado = 1 WHERE id = 3")
        hecho { e.refrescar(it, autoActivar = true, abrirListaSiVacio = false) }
        // Once lot 3 is closed, refresh falls back to the first pending lot.
        assertEquals("L24001", e.codigoLote.value)
        assertTrue(e.loteActivo.value)
    }

    @Test
    fun refrescarSinAutoActivarActualizaOQuitaElLoteActivo() {
        hecho { e.activar(it, lote(2)) }
        ejecutar("UPDATE ge_stock_envasado SET cantidad_producida = 60 WHERE id = 2")
        pesada(2, 2, 1)
        hecho { e.refrescar(it, autoActivar = false, abrirListaSiVacio = true) }
        // A refresh without autoActivar reloads the active lot: 60 units from cantidad_producida
        // and 1 correct weighing.
        assertEquals(60 to 1, e.unidadesTeoricas.intValue to e.pesadasOK.intValue)
        assertFalse(e.mostrarPanelLotes.value)
        ejecutar("UPDATE ge_stock_envasado SET finalizado = 1 WHERE id = 2")
        hecho { e.refrescar(it, autoActivar = false, abrirListaSiVacio = true) }
        // When the active lot is finalized elsewhere it is dropped and the list opens.
        assertEquals(0 to false, e.idStock.intValue to e.loteActivo.value)
        assertTrue(e.mostrarPanelLotes.value)
    }

    @Test
    fun refrescarSinLoteAbreLaListaSoloSiSePide() {
        hecho { e.refrescar(it, autoActivar = false, abrirListaSiVacio = false) }
        assertEquals(5, e.lotes.value.size)
        assertFalse(e.mostrarPanelLotes.value)
        hecho { e.refrescar(it, autoActivar = false, abrirListaSiVacio = true) }
        assertTrue(e.mostrarPanelLotes.value)
    }

    @Test
    fun refrescarSinBaseDeDatosLoAvisa() {
        // A port where no database is expected, so the connection fails.
        e.config.value = CFG_PRUEBAS.copy(dbPort = 3399)
        hecho { e.refrescar(it, autoActivar = true, abrirListaSiVacio = true) }
        assertEquals("BD: ERROR DE CONEXIÓN" to false, e.statusDB.value to e.statusDBOk.value)
        assertTrue(e.dialogoMensaje.value!!.startsWith("No se pudo conectar con la base de datos:\n"))
        // The loading flag is cleared even when loading fails.
        assertFalse(e.cargandoBD.value)
    }

    @Test
    fun activarCuentaLasPesadasDeLaBaseDeDatos() {
        pesada(1, 1, 1); pesada(1, 1, 1); pesada(1, 1, 0)
        e.mostrarPanelLotes.value = true
        hecho { e.activar(it, lote(1)) }
        // Two rows with conforme 1 and one with 0 give 2 correct and 1 rejected.
        assertEquals(2 to 1, e.pesadasOK.intValue to e.rechazadas.intValue)
        assertEquals("COLOQUE EL ARTÍCULO" to EstadoSemaforo.ESPERA, e.textoEstado.value to e.estadoSemaforo.value)
        assertTrue(e.loteActivo.value && e.armado.value)
        assertFalse(e.mostrarPanelLotes.value)
    }

    @Test
    fun activarConPesoEnElPlatoPideVaciarlo() {
        e.pesoNetoKg.doubleValue = 0.5
        hecho { e.activar(it, lote(2)) }
        // With 0.5 kg net already on the plate the lot activates but is not armed until the plate
        // is emptied.
        assertEquals("VACÍE EL PLATO" to false, e.textoEstado.value to e.armado.value)
        assertTrue(e.loteActivo.value)
    }

    @Test
    fun activarArticuloSinPesoLoDejaInactivo() {
        hecho { e.activar(it, lote(5)) }
        assertEquals("ARTÍCULO SIN PESO" to EstadoSemaforo.AVISO, e.textoEstado.value to e.estadoSemaforo.value)
        // The lot's code is shown, but it stays inactive.
        assertEquals("L24005" to false, e.codigoLote.value to e.loteActivo.value)
    }

    @Test
    fun conLaAlarmaActivaNoCambiaDeLote() {
        e.alarmaActiva.value = true
        hecho { e.activar(it, lote(1)) }
        // While the alarm is active, activation does nothing.
        assertEquals(0, e.idStock.intValue)
    }

    @Test
    fun laCuentaTardiaDeOtroLoteSeDescarta() {
        pesada(1, 1, 0); pesada(1, 1, 0); pesada(1, 1, 0)
        val uno = lote(1)
        // Mientras se cuentan las pesadas del lote 1 pasa a estar activo el 2.
        hecho { e.activar(it, uno); e.idStock.intValue = 2 }
        // The three rejections of lot 1 would arrive after lot 2 became active, so they must be
        // discarded.
        assertEquals(0, e.rechazadas.intValue)
    }

    @Test
    fun otroLoteNoHeredaLasRechazadasNiLasUnidadesDelAnterior() {
        pesada(1, 1, 0)
        hecho { e.activar(it, lote(1)) }
        val dos = lote(2)
        // La cuenta del lote 2 falla: lo que queda en pantalla no puede ser del lote 1.
        e.config.value = CFG_PRUEBAS.copy(dbPort = 3399)
        hecho { e.activar(it, dos) }
        // The screen shows 0 rejected and lot 2's 50 units, not the values left from lot 1.
        assertEquals(0 to 50, e.rechazadas.intValue to e.unidadesTeoricas.intValue)
    }

    @Test
    fun elPesoDelArticuloSeLeeEnLaUnidadConfigurada() {
        assertEquals(0.25, pesoArticuloEnKg(250.0, CFG_PRUEBAS.copy(unidadArticulo = UnidadPeso.GRAMOS)), 0.0)
        // With the default unit the stored value is already in kg and returns unchanged.
        assertEquals(250.0, pesoArticuloEnKg(250.0, CFG_PRUEBAS), 0.0)
        ejecutar("UPDATE ge_articulos SET peso = 500 WHERE id = 2")
        e.config.value = CFG_PRUEBAS.copy(unidadArticulo = UnidadPeso.GRAMOS)
        hecho { e.activar(it, lote(2)) }
        // 500 g from the article table becomes 0.5 kg, with no error dialog.
        assertEquals(0.5, e.pesoTeoricoKg.doubleValue, 0.0)
        assertNull(e.dialogoMensaje.value)
    }
}

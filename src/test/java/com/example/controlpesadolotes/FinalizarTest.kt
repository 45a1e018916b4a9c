/*
 * Checks closing a lot against MariaDB, both through cerrarLote and through
 * finalizarLoteCoroutine, which updates the app state held in EstadoApp. Before each test the
 * database is reset and lot L24001 (id 1) is activated. fila reads a row's finalizado flag and
 * cantidad_producida back as one string.
 */
package com.example.controlpesadolotes

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Cierre del lote: cerrarLote / PesadoDB.finalizarLote y lo que la app hace con su resultado. */
@RunWith(AndroidJUnit4::class)
class FinalizarTest {
    private val e = EstadoApp()

    @Before
    fun loteActivo() = e.conPrimerLoteActivo()

    /**
     * runBlocking waits until every coroutine that finalizarLoteCoroutine launched on this scope
     * has finished, so assertions see the final state.
     */
    private fun finalizar() = runBlocking {
        finalizarLoteCoroutine(
            1, e.config, "L24001", e.dialogoMensaje, e.loteActivo, e.idStock, e.idLote, e.idArticulo, e.codigoLote,
            e.nombreArticulo, e.formatoLote, e.pesoTeoricoKg, e.pesoArticuloRaw, e.unidadesTeoricas, e.pesadasOK,
            e.rechazadas, e.textoUltima, e.estadoSemaforo, e.textoEstado, e.detalleEstado, e.mostrarPanelLotes, this,
            e.cargandoBD, e.lotes, e.statusDB, e.statusDBOk, e.alarmaActiva, e.pesoNetoKg, e.armado
        )
    }

    private fun fila(id: Int) = consultar("SELECT CONCAT_WS(' ', finalizado, cantidad_producida) FROM ge_stock_envasado WHERE id = $id")

    @Test
    fun cerrarCuentaSoloLasCorrectasYNoVuelveACerrar() {
        // With L24001 at 1.000 kg, the two 1.0 readings, each after a 0, are accepted and 0.5 is
        // not.
        listOf(0.0, 1.0, 0.0, 1.0, 0.0, 0.5).forEach { kg -> hecho { e.leer(it, kg) } }
        assertEquals(2, cerrarLote(e.config, 1))
        // cantidad_producida changes from 20.000 to the 2 accepted weighings.
        assertEquals("1 2.000", fila(1))
        // Row 6 is not among the pending lots. cerrarLote returns -1 and leaves its 40.000
        // unchanged.
        assertEquals(-1, cerrarLote(e.config, 6))
        assertEquals("1 40.000", fila(6))
    }

    @Test
    fun loteYaCerradoDesdeOtroPuesto() {
        ejecutar("UPDATE ge_stock_envasado SET finalizado = 1 WHERE id = 1")
        finalizar()
        assertEquals("Este lote ya ha sido finalizado desde otro puesto.", e.dialogoMensaje.value)
        // The active lot is cleared and the list opens showing only the remaining four lots.
        assertEquals(0 to false, e.idStock.intValue to e.loteActivo.value)
        assertTrue(e.mostrarPanelLotes.value)
        assertEquals(listOf("L24002", "L24003", "L24004", "L24005"), e.lotes.value.map { it.codigoAntiguo })
    }

    @Test
    fun unErrorDeLaBaseDeDatosDejaElLoteComoEstaba() {
        // A trigger makes every update of the table fail with the message "cierre bloqueado".
        ejecutar(
            "CREATE TRIGGER cierre_bloqueado BEFORE UPDATE ON ge_stock_envasado FOR EACH ROW " +
                "SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'cierre bloqueado'"
        )
        finalizar()
        assertEquals("Error al finalizar el lote: cierre bloqueado", e.dialogoMensaje.value)
        // After the failure the lot stays active, the list stays closed and the row keeps its
        // 20.000.
        assertEquals(1 to true, e.idStock.intValue to e.loteActivo.value)
        assertFalse(e.mostrarPanelLotes.value)
        assertEquals("0 20.000", fila(1))
    }
}

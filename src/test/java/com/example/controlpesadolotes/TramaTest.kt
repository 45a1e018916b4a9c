/*
 * Tests parsearTramaPeso, which turns a scale text line into kg plus a stability flag (1 stable, 0
 * unstable, −1 unknown) or null, and hexToBytes, which turns command text into bytes. These run on
 * the plain JVM, with no Android runner.
 */
package com.example.controlpesadolotes

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Reglas de la lectura de tramas: parsearTramaPeso y hexToBytes. */
class TramaTest {
    /**
     * The configured unit is kilograms unless a test passes another.
     */
    private fun p(trama: String, unidad: UnidadPeso = UnidadPeso.KG) = parsearTramaPeso(trama, unidad)

    @Test
    fun estabilidadSegunLaCabecera() {
        assertEquals(ResultadoTrama(12.345, 1), p("ST,GS,+0012.345 kg"))
        assertEquals(ResultadoTrama(12.345, 0), p("US,GS,+0012.345 kg"))
        assertEquals(ResultadoTrama(1.5, 1), p("GS,ST,1.5"))
        assertEquals(ResultadoTrama(1.5, 0), p("1.5 kg ?"))
        // A bare number carries no stability mark, so the flag is −1.
        assertEquals(ResultadoTrama(1.5, -1), p("  1.5"))
    }

    @Test
    fun signoComaDecimalYUnidad() {
        assertEquals(-0.5, p("-  500 g")!!.pesoKg, 0.0)
        assertEquals(0.5, p("+  500 G")!!.pesoKg, 0.0)
        assertEquals(12.345, p("12,345 kg")!!.pesoKg, 0.0)
        assertEquals(1.234, p("1234", UnidadPeso.GRAMOS)!!.pesoKg, 0.0)
        // A unit written in the frame overrides the configured one, so "1234 kg" stays 1234 kg
        // when grams are configured.
        assertEquals(1234.0, p("1234 kg", UnidadPeso.GRAMOS)!!.pesoKg, 0.0)
    }

    @Test
    fun lineasQueNoSonPeso() {
        assertNull(p(""))
        assertNull(p("ERR OVERLOAD"))
        // A thousands separator does not parse as a weight.
        assertNull(p("1,234.5 kg"))
    }

    @Test
    fun comandoHexadecimal() {
        // The trailing single digit "4" is dropped; only complete pairs become bytes.
        assertArrayEquals(byteArrayOf(0x48, 0x45), hexToBytes("0x48 0x45 4"))
        // Non-hex characters are skipped.
        assertArrayEquals(byteArrayOf(0x41), hexToBytes("zz41"))
        assertArrayEquals(byteArrayOf(), hexToBytes(""))
    }
}

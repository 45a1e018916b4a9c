/*
 * Holds a parsed weight in kg together with an integer stability value.
 */
package com.example.controlpesadolotes

data class ResultadoTrama(
    val pesoKg: Double,      // En Kg
    val estabilidad: Int
)

/*
 * Two weight units, each carrying a display label in Spanish.
 */
package com.example.controlpesadolotes

enum class UnidadPeso(val etiqueta: String) { KG("Kilogramos"), GRAMOS("Gramos") }

/*
 * Immutable record of one weighing: lot identifiers, theoretical, real and gross weights in kg,
 * deviation percentage and conformity flag.
 */
package com.example.controlpesadolotes

data class PesadaRegistro(
    val idStockEnvasado: Int,
    val idLote: Int,
    val idArticulo: Int,
    val pesoTeoricoKg: Double,
    val pesoRealKg: Double,
    val pesoBrutoKg: Double,
    val desviacionPorc: Double,
    val conforme: Boolean
)

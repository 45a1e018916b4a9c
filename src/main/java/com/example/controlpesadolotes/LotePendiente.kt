/*
 * Immutable record of one pending lot: its identifiers, descriptive text, raw theoretical weight,
 * produced quantity and count of OK weighings.
 */
package com.example.controlpesadolotes

data class LotePendiente(
    val idStockEnvasado: Int,
    val idLote: Int,
    val idArticulo: Int,
    val codigoAntiguo: String,
    val fechaLote: String,
    val articulo: String,
    val formato: String,
    val pesoTeoricoRaw: Double,
    val cantidadProducida: Int,
    val pesadasOk: Int
)

/*
 * Loads the pending lots for the given configuration by delegating to PesadoDB.
 */
package com.example.controlpesadolotes

fun cargarLotes(cfg: PesadoConfig): List<LotePendiente> =
    PesadoDB.cargarLotesPendientes(cfg)

/*
 * Returns PesadoDB's two weighing counts for the lot's idStockEnvasado under this configuration.
 */
package com.example.controlpesadolotes

fun contarPesadasLote(cfg: PesadoConfig, lote: LotePendiente): Pair<Int, Int> =
    PesadoDB.contarPesadas(cfg, lote.idStockEnvasado)

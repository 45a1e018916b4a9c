package com.example.controlpesadolotes

import androidx.compose.runtime.MutableState

fun cerrarLote(config: MutableState<PesadoConfig>, idCerrar: Int): Int {
    // Si el lote ya no está abierto devolvemos -1 sin finalizarlo.
    val sigueAbierto = PesadoDB.loteSigueAbierto(config.value, idCerrar)
    if (!sigueAbierto) return -1
    // Reached only for a lote still open, so a closed one is never finalized again.
    return PesadoDB.finalizarLote(config.value, idCerrar)
}

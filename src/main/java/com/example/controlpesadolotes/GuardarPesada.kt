/*
 * Persists one weighing record through PesadoDB, returning nothing to the caller.
 */
package com.example.controlpesadolotes

fun guardarPesada(cfg: PesadoConfig, reg: PesadaRegistro) {
    PesadoDB.registrarPesada(cfg, reg)
}

/*
 * Enumerates the four values ESPERA, VERDE, ROJO and AVISO, with no data attached.
 */
package com.example.controlpesadolotes

enum class EstadoSemaforo {
    ESPERA, VERDE, ROJO, AVISO
}

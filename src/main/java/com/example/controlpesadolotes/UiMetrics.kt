package com.example.controlpesadolotes

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Sizes use Dp, which scales with screen density; font sizes use TextUnit.
 */
data class UiMetrics(
    val esVertical: Boolean,
    val esMovil: Boolean,
    val esEstrecho: Boolean,
    val altoCabecera: Dp,
    val altoBotonCabecera: Dp,
    val fontTituloCabecera: TextUnit,
    val fontBotonCabecera: TextUnit,
    val padGeneral: Dp,
    val gap: Dp,
    val altoInfoConNominal: Dp,
    val altoInfoSinNominal: Dp,
    val altoContadores: Dp,
    val altoBotonFinalizar: Dp,
    val fontBotonFinalizar: TextUnit,
    val altoSimulador: Dp,
    val altoBarraEstado: Dp,
    val fontBarraEstado: TextUnit,
    val fontTablaHeader: TextUnit,
    val fontTablaCelda: TextUnit,
    val padVerticalFilaLote: Dp,
    val fraccionAnchoDrawer: Float
)

/*
 * Turns the available width and height in dp into one UiMetrics bundle of layout flags, block
 * heights, spacing and font sizes, and also holds private colour constants. Each size is a
 * fraction of the height, the width or the shorter side, clamped to a fixed range so it stays
 * usable on very small and very large screens.
 */
package com.example.controlpesadolotes

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private val ClrFondo          = Color(0xFF262A30)
private val ClrCabecera       = Color(0xFF181C20)
private val ClrPanel          = Color(0xFF353A40)
private val ClrVerde          = Color(0xFF00B050)
private val ClrVerdeLuz       = Color(0xFF40FF00)
private val ClrVerdeOff       = Color(0xFF103A20)
private val ClrRojo           = Color(0xFFE02020)
private val ClrRojoOscuro     = Color(0xFF880000)
private val ClrRojoLuz        = Color(0xFFFF3030)
private val ClrRojoOff        = Color(0xFF401010)
private val ClrAmbar          = Color(0xFFF0B000)
private val ClrAmbarOff       = Color(0xFF403010)
private val ClrGris           = Color(0xFF606060)


/*
    =====================================================================
    METRICA DE LA UI
    =====================================================================
*/

internal fun calcularMetricas(ancho: Dp, alto: Dp): UiMetrics {
    // The 240 floor keeps every derived size from collapsing when the layout reports a tiny or
    // zero size.
    val w = ancho.value.coerceAtLeast(240f)
    val h = alto.value.coerceAtLeast(240f)
    val lado = minOf(w, h)

    val esVertical = h > w
    val esMovil = lado < 540f
    val esEstrecho = w < 500f

    // ── Alturas de bloques
    val altoCab    = (h * 0.068f).coerceIn(28f, 52f)
    // The button height follows the clamped header height. For example, h=800 gives altoCab 54.4,
    // clamped to 52, so the button is 52*0.76=39.52.
    val altoBtnCab = (altoCab * 0.76f).coerceIn(22f, 40f)

    val altoInfoCon = (h * if (esVertical) 0.105f else 0.115f).coerceIn(38f, 88f)
    val altoInfoSin = (h * if (esVertical) 0.078f else 0.086f).coerceIn(30f, 64f)

    val altoCont   = (h * if (esVertical) 0.110f else 0.125f).coerceIn(42f, 92f)

    val altoFin    = (h * 0.068f).coerceIn(26f, 50f)
    val altoSim    = (h * 0.064f).coerceIn(26f, 44f)
    val altoStatus = (h * 0.032f).coerceIn(15f, 24f)

    val pad = (lado * 0.012f).coerceIn(3f, 8f).dp
    val gap = (h   * 0.008f).coerceIn(2.5f, 6f).dp

    // ── Tipografías
    val fBtnCab = minOf(w * 0.026f, altoBtnCab * 0.42f).coerceIn(8.5f, 14f).sp
    // The smaller of the width-based and height-based sizes is used, so the text fits both ways.
    // For example, w=400 with altoCab 52 gives min(13.6, 18.72)=13.6sp.
    val fTitCab = minOf(w * 0.034f, altoCab    * 0.36f).coerceIn(10f, 18f).sp
    val fBtnFin = minOf(w * 0.038f, altoFin    * 0.38f).coerceIn(10.5f, 16.5f).sp
    val fStatus = (altoStatus * 0.48f).coerceIn(8f, 11f).sp

    val fInfoVerde = (if (esMovil) 10 else 12).sp
    val fInfoGris  = (if (esMovil) 10.5 else 12.5).sp

    // The arguments are positional, so their order must match the UiMetrics parameter order.
    return UiMetrics(
        esVertical, esMovil, esEstrecho,
        altoCab.dp, altoBtnCab.dp,
        fTitCab, fBtnCab,
        pad, gap,
        altoInfoCon.dp, altoInfoSin.dp,
        altoCont.dp,
        altoFin.dp, fBtnFin,
        altoSim.dp,
        altoStatus.dp, fStatus,
        fInfoVerde, fInfoGris,
        if (esMovil) 5.dp else 8.dp,
        // Fracción del lado que ocupa el contador, según el ancho disponible
        when {
            // The first matching range wins. For example, w=700 gives 0.840.
            w < 640f -> 0.960f
            w < 960f -> 0.840f
            else -> 0.650f
        }
    )
}

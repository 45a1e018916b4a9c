/*
 * Jetpack Compose building blocks for a dark-panel screen: single-line text cells for tables,
 * counter cards whose font sizes follow their own measured size, and round signal lights. The
 * cells call RowScope.weight, so they only compile inside a Row, and each one takes the share of
 * width its weight gives it.
 */
package com.example.controlpesadolotes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit

private val ClrPanel = Color(0xFF353A40)

// Celdas de tabla de una sola línea, recortadas con elipsis.
@Composable
internal fun RowScope.HeaderCelda(texto: String, weight: Float, fontSize: TextUnit, align: TextAlign = TextAlign.Start) {
    Text(text = texto, modifier = Modifier.weight(weight).padding(horizontal = 2.dp, vertical = 0.dp), color = Color.Black, fontSize = fontSize, fontWeight = FontWeight.Bold, textAlign = align, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
}

/**
 * Unlike HeaderCelda, the caller picks the text colour and the weight stays normal, for data rows
 * under a header.
 */
@Composable
private fun RowScope.FilaCelda(texto: String, weight: Float, color: Color, fontSize: TextUnit, align: TextAlign = TextAlign.Start) {
    Text(text = texto, modifier = Modifier.weight(weight).padding(horizontal = 2.dp, vertical = 0.dp), color = color, fontSize = fontSize, textAlign = align, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
}

@Composable
internal fun TarjetaContador(titulo: String, valor: String, colorValor: Color, modifier: Modifier = Modifier) {
    // Se garantiza que TODAS las tarjetas ocupen exactamente la misma altura de la fila.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxHeight()
            .background(ClrPanel)
            .padding(horizontal = 4.dp, vertical = 2.dp)
    ) {
        // Dp values are read as plain numbers, and the floors of 40 and 28 keep the font formulas
        // from going to zero when the constraints are tiny.
        val w = maxWidth.value.coerceAtLeast(40f)
        val h = maxHeight.value.coerceAtLeast(28f)
        // The title uses the smaller of a width-based and a height-based size, then clamps it to
        // 7.5–12.5 sp. For example, w=100 and h=60 give min(10.5, 13.8) = 10.5 sp.
        val fTitulo = minOf(w * 0.105f, h * 0.23f).coerceIn(7.5f, 12.5f).sp
        // The value uses the same scheme with larger ratios. For example, w=100 and h=60 give
        // min(30, 31.2) = 30 sp, which is already within 13–38 sp.
        val fValor  = minOf(w * 0.30f,  h * 0.52f).coerceIn(13f, 38f).sp

        Column(
            modifier            = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(titulo, color = Color.LightGray, fontSize = fTitulo, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            Text(valor, color = colorValor, fontSize = fValor, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, maxLines = 1, softWrap = false)
        }
    }
}

/**
 * The order is clip, then fill, then border, so the colour stays inside the circle and a 2 dp
 * black ring is drawn along its edge.
 */
@Composable
internal fun LuzSemaforo(color: Color, diametro: Dp) = Box(
    modifier = Modifier.size(diametro).clip(CircleShape).background(color).border(2.dp, Color.Black, CircleShape)
)

/*
 * Launches MainActivity under Robolectric with saved settings, lets it run for a set time, then
 * prints the on-screen texts and writes screenshots. The rule chain saves the configuration before
 * the compose rule starts the activity. The loop moves both the Compose clock and real time
 * forward, then each root window's semantics tree is printed and the screen and any open dialog
 * are saved as PNG.
 */
package com.example.controlpesadolotes

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Arranque de la app con Robolectric como anfitrión Android (no es una prueba: surefire solo la
 * ejecuta con -Dtest=ArrancarApp, ver README). Escribe los ajustes con PesadoConfig.guardar
 * (BD y báscula TCP en 127.0.0.1, modo de -Dmodo), lanza MainActivity como lo hace Android,
 * la deja funcionar -Dsegundos, imprime los textos de la pantalla y guarda PNG en target/.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArrancarApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val reglas: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            PesadoConfig(
                dbServer = "127.0.0.1", dbUser = "pesado", dbPassword = "pesado123",
                modoConexion = ModoConexion.valueOf(System.getProperty("modo") ?: "SIMULADO"),
                tcpHost = "127.0.0.1", tcpPort = (System.getProperty("puerto") ?: "4001").toInt()
            ).guardar(ApplicationProvider.getApplicationContext<Application>())
        }
    }).around(compose)

    @Test
    fun arrancar() {
        // With the default of 8 seconds the deadline is now + 8000 ms, about 80 passes of the loop
        // below.
        val fin = System.currentTimeMillis() + 1000L * (System.getProperty("segundos") ?: "8").toInt()
        while (System.currentTimeMillis() < fin) {
            // The Compose clock advances only by hand, while the sleep gives background threads
            // real time to run.
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
        compose.waitForIdle()
        // Each dialog is its own root, so windows print separately.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { i, raiz ->
            println("---- ventana ${i + 1} ----")
            imprimirTextos(raiz)
        }
        File("target").mkdirs()
        png(compose.activity.window.decorView, File("target/pantalla.png"))
        // Only the most recent dialog is saved, and only while it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            ?.let { png(it, File("target/dialogo.png")) }
    }

    private fun imprimirTextos(nodo: SemanticsNode) {
        // Text fields report their content as EditableText, so both properties are collected.
        val textos = nodo.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(nodo.config.getOrNull(SemanticsProperties.EditableText)?.text)
        textos.filter { it.isNotBlank() }.forEach { println(it) }
        nodo.children.forEach { imprimirTextos(it) }
    }

    private fun png(vista: View, archivo: File) {
        // createBitmap throws if the view has zero width or height.
        val bmp = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(bmp))
        archivo.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PNG: ${archivo.path}")
    }
}

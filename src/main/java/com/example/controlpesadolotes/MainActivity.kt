/*
 * Hosts the Compose UI of ControlPesadoApp inside a dark Material theme, lets the sensor choose
 * any orientation, and closes the activity when the UI calls onSalir. On destruction it stops the
 * siren first and only then hands control to the framework teardown.
 */
package com.example.controlpesadolotes

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // La pantalla gira en cualquier sentido según el sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                ControlPesadoApp(
                    onSalir = { finish() }
                )
            }
        }
    }

    override fun onDestroy() {
        // Detiene la sirena al destruir la activity.
        AlarmaAudio.detenerSirena()
        super.onDestroy()
    }
}

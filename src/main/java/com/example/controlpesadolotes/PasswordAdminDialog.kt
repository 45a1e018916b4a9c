/*
 * Shows a modal password prompt that holds the typed text and a wrong-password flag in remembered
 * state, compares the text with the expected value only when the confirm button is pressed, and
 * reports the outcome through callbacks rather than closing itself.
 */
package com.example.controlpesadolotes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Red used only for the wrong-password message.
 */
private val ClrRojo = Color(0xFFE02020)

// Asks for the administrator password; calls onSuccess only when it matches claveAdmin.
@Composable
internal fun PasswordAdminDialog(claveAdmin: String, onDismiss: () -> Unit, onSuccess: () -> Unit) {
    // Typed text, kept across recompositions while the dialog stays composed.
    var clave by remember { mutableStateOf("") }
    // Set by a failed confirm and cleared by the next edit; it alone decides whether the error
    // line is drawn.
    var error by remember { mutableStateOf(false) }
    // Back, outside taps and Cancel all call onDismiss, so the caller must stop composing the
    // dialog to close it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { if (clave == claveAdmin) onSuccess() else error = true }) { Text("Acceder") } },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Acceso administrador", fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.Top) {
                Text("Introduzca la contrase\u00f1a de administrador:")
                Spacer(Modifier.height(8.dp))
                // Each edit clears the error flag, so the message disappears as soon as the user
                // retypes.
                OutlinedTextField(value = clave, onValueChange = { clave = it; error = false },
                    modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation(),
                    singleLine = true)
                if (error) { Spacer(Modifier.height(6.dp)); Text("Contrase\u00f1a incorrecta.", color = ClrRojo, fontWeight = FontWeight.Bold) }
            }
        }
    )
}

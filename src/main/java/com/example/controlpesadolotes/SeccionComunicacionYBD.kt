/*
 * Draws the scale-link and database part of a settings form. Every field reads from and writes
 * straight into a MutableState passed in by the caller, so the caller owns all values and each
 * keystroke recomposes this section. A radio group over the ModoConexion entries picks the link
 * mode, and only that mode's extra fields appear. The serial and polling fields stay visible in
 * every mode. Values are kept exactly as typed, since nothing here parses or checks them.
 */
package com.example.controlpesadolotes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Amber used only for the two numbered section headings.
 */
private val ClrAmbar = Color(0xFFF0B000)

// Communication and database fields of the scale configuration dialog.
@Composable
internal fun SeccionComunicacionYBD(
    listaUsb: List<Pair<String, String>>, listaBt: List<Pair<String, String>>,
    // Comunicación
    modoConexion: MutableState<ModoConexion>, btAddress: MutableState<String>,
    tcpHost: MutableState<String>, tcpPort: MutableState<String>,
    baudRate: MutableState<String>, dataBits: MutableState<String>,
    comandoHex: MutableState<String>, intervaloMs: MutableState<String>,
    // Base de datos
    dbServer: MutableState<String>, dbPort: MutableState<String>,
    dbDatabase: MutableState<String>, dbUser: MutableState<String>,
    dbPassword: MutableState<String>,
    claveAdmin: MutableState<String>
) {
 // ── COMUNICACIÓN CON LA BÁSCULA ──
 Text("1. Comunicación con la báscula", color = ClrAmbar, fontSize = 13.sp, fontWeight = FontWeight.Bold)
 // One row per enum entry, in declaration order. Tapping the row or the button writes the same
 // state, so both select the entry. A button shows as selected only while the stored mode equals
 // its entry.
 ModoConexion.entries.forEach { m ->
  Row(modifier = Modifier.fillMaxWidth().clickable { modoConexion.value = m }, verticalAlignment = Alignment.CenterVertically) {
   RadioButton(selected = modoConexion.value == m, onClick = { modoConexion.value = m })
   Text(m.etiqueta, color = Color.White, fontSize = 12.5.sp)
  }
 }

 // Only in USB_OTG mode is the detected-device list shown, and only the second element of each
 // pair is displayed. For example, [("a","S1"),("b","S2")] reads "USB detectado: S1, S2" with
 // joinToString's default ", " separator. An empty list gives the "ninguno detectado" message
 // instead.
 if (modoConexion.value == ModoConexion.USB_OTG) {
  Text(
   if (listaUsb.isEmpty()) "Dispositivos USB-OTG: ninguno detectado"
   else "USB detectado: " + listaUsb.joinToString { it.second },
   color = Color.LightGray, fontSize = 11.5.sp
  )
 }
 // In Bluetooth mode the MAC address is free text. Nothing here copies a paired device into
 // btAddress.
 if (modoConexion.value == ModoConexion.BLUETOOTH) {
  OutlinedTextField(
   value = btAddress.value, onValueChange = { btAddress.value = it },
   label = { Text("Dirección MAC del módulo Bluetooth") },
   modifier = Modifier.fillMaxWidth(), singleLine = true
  )
  // The paired list is shown only when it is non-empty, as a read-only hint built from each pair's
  // second element.
  if (listaBt.isNotEmpty())
   Text("Vinculados: " + listaBt.joinToString { it.second }, color = Color.LightGray, fontSize = 11.sp)
 }
 if (modoConexion.value == ModoConexion.TCP_WIFI) {
  // The host and port fields share the row width after the 8dp gap in a 0.65 to 0.35 ratio.
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
   verticalAlignment = Alignment.Top) {
   OutlinedTextField(value = tcpHost.value, onValueChange = { tcpHost.value = it },
    label = { Text("Servidor IP (donde está MariaDB)") },
    modifier = Modifier.weight(0.65f), singleLine = true)
   OutlinedTextField(value = tcpPort.value, onValueChange = { tcpPort.value = it },
    label = { Text("Puerto TCP") }, modifier = Modifier.weight(0.35f), singleLine = true)
  }
 }

 // The baud-rate and data-bit fields are shown whatever mode is chosen, and each takes half the
 // row.
 Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
  verticalAlignment = Alignment.Top) {
  OutlinedTextField(value = baudRate.value, onValueChange = { baudRate.value = it },
   label = { Text("Baud rate") }, modifier = Modifier.weight(1f), singleLine = true)
  OutlinedTextField(value = dataBits.value, onValueChange = { dataBits.value = it },
   label = { Text("Bits de datos") }, modifier = Modifier.weight(1f), singleLine = true)
 }
 // Weights 1 and 0.6 give the HEX command field 1/1.6, or 62.5%, of the free width and the
 // interval field 37.5%.
 Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
  verticalAlignment = Alignment.Top) {
  OutlinedTextField(value = comandoHex.value, onValueChange = { comandoHex.value = it },
   label = { Text("Comando de solicitud (HEX)") }, modifier = Modifier.weight(1f), singleLine = true)
  OutlinedTextField(value = intervaloMs.value, onValueChange = { intervaloMs.value = it },
   label = { Text("Cada (ms)") }, modifier = Modifier.weight(0.6f), singleLine = true)
 }

 HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color.Gray)

 // ── BASE DE DATOS ──
 Text("2. Conexión a Base de Datos (MariaDB / MySQL)", color = ClrAmbar, fontSize = 13.sp, fontWeight = FontWeight.Bold)
 // The server and port fields split the width in a 0.7 to 0.3 ratio, as in the TCP row above.
 Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
  verticalAlignment = Alignment.Top) {
  OutlinedTextField(value = dbServer.value, onValueChange = { dbServer.value = it },
   label = { Text("IP del servidor DB") }, modifier = Modifier.weight(0.7f), singleLine = true)
  OutlinedTextField(value = dbPort.value, onValueChange = { dbPort.value = it },
   label = { Text("Puerto") }, modifier = Modifier.weight(0.3f), singleLine = true)
 }
 Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
  verticalAlignment = Alignment.Top) {
  OutlinedTextField(value = dbDatabase.value, onValueChange = { dbDatabase.value = it },
   label = { Text("Nombre de la BD") }, modifier = Modifier.weight(1f), singleLine = true)
  OutlinedTextField(value = dbUser.value, onValueChange = { dbUser.value = it },
   label = { Text("Usuario") }, modifier = Modifier.weight(1f), singleLine = true)
 }
 // PasswordVisualTransformation masks only what is displayed. dbPassword still holds the typed
 // text unchanged.
 OutlinedTextField(value = dbPassword.value, onValueChange = { dbPassword.value = it },
  label = { Text("Contraseña") }, modifier = Modifier.fillMaxWidth(),
  singleLine = true, visualTransformation = PasswordVisualTransformation())
 // La contraseña que pide CONFIG. BÁSCULA; se guarda con el resto en ControlPesado.cfg.
 OutlinedTextField(value = claveAdmin.value, onValueChange = { claveAdmin.value = it },
  label = { Text("Contraseña de administrador") }, modifier = Modifier.fillMaxWidth(),
  singleLine = true, visualTransformation = PasswordVisualTransformation())

}

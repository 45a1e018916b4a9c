/*
 * Lists the four connection modes, each carrying a descriptive text in etiqueta.
 */
package com.example.controlpesadolotes

enum class ModoConexion(val etiqueta: String) {
    USB_OTG("USB-OTG Serie (Cable directo)"),
    BLUETOOTH("Bluetooth SPP (Adaptador serie BT)"),
    TCP_WIFI("Red TCP / WiFi (Conversor RS232-IP)"),
    SIMULADO("Modo Simulación (Pruebas sin báscula)")
}

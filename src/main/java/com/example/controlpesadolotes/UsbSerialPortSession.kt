/*
 * Bundles an open USB connection with its interface and endpoints, and close releases the
 * interface before closing the connection.
 */
package com.example.controlpesadolotes

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

internal class UsbSerialPortSession(
    val conn: UsbDeviceConnection,
    val usbInterface: UsbInterface,
    val epIn: UsbEndpoint,
    val epOut: UsbEndpoint?,
    val isFtdi: Boolean,
) {
    fun close() {
        // Each step is wrapped separately, so a failure while releasing the interface still lets
        // the connection close.
        runCatching { conn.releaseInterface(usbInterface) }
        runCatching { conn.close() }
    }
}

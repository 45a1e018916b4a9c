/*
 * Keeps every app setting (database connection, scale link, serial parameters, weighing thresholds
 * and admin key) as one immutable value with defaults, and persists it to a single file in the
 * app's private files directory. guardar turns the fields into Properties text and passes it
 * through encryptConfigText before writing. cargar reads the file, runs decryptConfigText and
 * rebuilds the object key by key, falling back to defaults for anything absent or unparseable. The
 * two text functions must stay exact inverses, because each derives its running key from the
 * previous encoded value.
 */
package com.example.controlpesadolotes

import android.content.Context
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.util.Properties

/** Cabecera que identifica un string de configuración. */
private const val CFG_HEADER = "PESADOCFG1:"

/** Clave base para la ofuscación de la configuración. */
private const val CFG_KEY_BASE = 51098

/** Contraseña por defecto que protege el acceso a la configuración en la app. */
const val CONFIG_PASSWORD = "admin"

/**
 * These defaults are repeated as literals in the fallbacks of cargar, so changing one without the
 * other makes a missing key load differently from a fresh object.
 */
data class PesadoConfig(
    val dbServer: String = "203.0.113.10",
    val dbPort: Int = 3306,
    val dbDatabase: String = "pastelerias",
    val dbUser: String = "usuario_demo",
    val dbPassword: String = "CHANGE_ME",

    val modoConexion: ModoConexion = ModoConexion.USB_OTG,
    val usbDeviceName: String = "",
    val btAddress: String = "",
    val tcpHost: String = "192.168.1.200",
    val tcpPort: Int = 4001,

    val baudRate: Int = 9600,
    val dataBits: Int = 8,
    val paridad: Int = 0,
    val stopBits: Int = 0,

    val comandoPeticionHex: String = "",
    val intervaloMs: Int = 150,

    val unidadTrama: UnidadPeso = UnidadPeso.KG,
    val unidadArticulo: UnidadPeso = UnidadPeso.KG,
    val toleranciaPorc: Double = 2.0,
    val taraEnvaseGr: Double = 0.0,
    val pesoMinimoGr: Double = 20.0,
    val umbralCeroGr: Double = 10.0,
    val muestrasEstables: Int = 4,
    val toleranciaEstableGr: Double = 2.0,
    val sonidoActivo: Boolean = true,
    val claveAdmin: String = CONFIG_PASSWORD
) {
    /**
     * Overwrites the whole file with every field, so a save after copy() persists all settings at
     * once; an I/O failure propagates to the caller.
     */
    fun guardar(context: Context) {
        val props = Properties().apply {
            setProperty("dbServer", dbServer)
            setProperty("dbPort", dbPort.toString())
            setProperty("dbDatabase", dbDatabase)
            setProperty("dbUser", dbUser)
            setProperty("dbPassword", dbPassword)
            // Enums are stored by name and parsed back with valueOf, so renaming a constant makes
            // older files fall back to the default.
            setProperty("modoConexion", modoConexion.name)
            setProperty("usbDeviceName", usbDeviceName)
            setProperty("btAddress", btAddress)
            setProperty("tcpHost", tcpHost)
            setProperty("tcpPort", tcpPort.toString())
            setProperty("baudRate", baudRate.toString())
            setProperty("dataBits", dataBits.toString())
            setProperty("paridad", paridad.toString())
            setProperty("stopBits", stopBits.toString())
            setProperty("comandoPeticionHex", comandoPeticionHex)
            setProperty("intervaloMs", intervaloMs.toString())
            setProperty("unidadTrama", unidadTrama.name)
            setProperty("unidadArticulo", unidadArticulo.name)
            setProperty("toleranciaPorc", toleranciaPorc.toString())
            setProperty("taraEnvaseGr", taraEnvaseGr.toString())
            setProperty("pesoMinimoGr", pesoMinimoGr.toString())
            setProperty("umbralCeroGr", umbralCeroGr.toString())
            setProperty("muestrasEstables", muestrasEstables.toString())
            setProperty("toleranciaEstableGr", toleranciaEstableGr.toString())
            setProperty("sonidoActivo", sonidoActivo.toString())
            setProperty("claveAdmin", claveAdmin)
        }
        val sw = StringWriter()
        props.store(sw, null)
        archivoConfig(context).writeText(encryptConfigText(sw.toString()), Charsets.UTF_8)
    }

    companion object {
        private const val FILE_NAME = "ControlPesado.cfg"

        // XOR each byte with a rolling 16-bit key and write it as 4 hex digits after the prefix.
        fun encryptConfigText(plainText: String): String {
            val bytes = plainText.toByteArray(Charsets.UTF_8)
            var key = CFG_KEY_BASE
            // Each byte takes 4 hex digits, plus the prefix.
            val out = StringBuilder(bytes.size * 4 + CFG_HEADER.length)
            out.append(CFG_HEADER)
            bytes.forEachIndexed { index, byteValue ->
                val value = byteValue.toInt() and 0xFF
                // Because value is below 256, the high byte of encoded equals the high byte of
                // key, which lets decryptConfigText recover value by masking with 0xFF; the result
                // never exceeds 0xFFFF, so it always prints as exactly 4 digits.
                val encoded = (value xor key) and 0xFFFF
                out.append("%04X".format(encoded))
                // The next key mixes in the encoded output and the position, so repeated bytes
                // encode differently; with key K, a byte at index 2 encoding to E gives next key
                // (K*31 + E + 2) masked to 16 bits.
                key = (key * 31 + encoded + index) and 0xFFFF
            }
            return out.toString()
        }

        // Text without the prefix is returned as is; an invalid hex block yields an empty string.
        fun decryptConfigText(cipherText: String): String {
            val clean = cipherText.trim()
            // A hand-written plain properties file therefore loads directly; the header check
            // ignores case.
            if (!clean.startsWith(CFG_HEADER, ignoreCase = true)) return clean
            val hex = clean.substring(CFG_HEADER.length)
            // Each byte needs 4 hex digits, so trailing digits are dropped: a 10-digit body yields
            // 2 bytes and its last 2 digits are ignored.
            val out = ByteArray(hex.length / 4)
            var key = CFG_KEY_BASE
            for (i in out.indices) {
                // A non-hex block abandons the whole result, and cargar then loads an empty
                // Properties, giving all defaults.
                val encoded = hex.substring(i * 4, i * 4 + 4).toIntOrNull(16) ?: return ""
                out[i] = ((encoded xor key) and 0xFF).toByte()
                // The key must advance from the encoded value just read, exactly as in
                // encryptConfigText, or every later byte decodes wrongly.
                key = (key * 31 + encoded + i) and 0xFFFF
            }
            return String(out, Charsets.UTF_8)
        }

        /**
         * The file sits in the app's internal files directory and is removed together with the app
         * data.
         */
        fun archivoConfig(context: Context) = File(context.filesDir, FILE_NAME)

        fun cargar(context: Context): PesadoConfig {
            val archivo = archivoConfig(context)
            // A first launch writes the defaults at once so the file exists for later loads; a
            // write failure here is outside the try and is not caught.
            if (!archivo.exists()) return PesadoConfig().also { it.guardar(context) }
            return try {
                val props = Properties().apply {
                    val plainText = decryptConfigText(archivo.readText(Charsets.UTF_8))
                    load(StringReader(plainText))
                }
                // Each key falls back to its default when it is absent or unparseable. intervaloMs
                // is raised to at least 20 and muestrasEstables to at least 2, so a stored 5
                // becomes 20 and a stored 1 becomes 2. sonidoActivo is true only for "true" in any
                // letter case.
                PesadoConfig(
                    dbServer = props.getProperty("dbServer", "203.0.113.10"),
                    dbPort = props.getProperty("dbPort", "3306").toIntOrNull() ?: 3306,
                    dbDatabase = props.getProperty("dbDatabase", "pastelerias"),
                    dbUser = props.getProperty("dbUser", "usuario_demo"),
                    dbPassword = props.getProperty("dbPassword", "CHANGE_ME"),
                    modoConexion = runCatching {
                        // runCatching turns an unknown enum name into the default instead of
                        // failing the whole load.
                        ModoConexion.valueOf(props.getProperty("modoConexion", ModoConexion.USB_OTG.name))
                    }.getOrDefault(ModoConexion.USB_OTG),
                    usbDeviceName = props.getProperty("usbDeviceName", ""),
                    btAddress = props.getProperty("btAddress", ""),
                    tcpHost = props.getProperty("tcpHost", "192.168.1.200"),
                    tcpPort = props.getProperty("tcpPort", "4001").toIntOrNull() ?: 4001,
                    baudRate = props.getProperty("baudRate", "9600").toIntOrNull() ?: 9600,
                    dataBits = props.getProperty("dataBits", "8").toIntOrNull() ?: 8,
                    paridad = props.getProperty("paridad", "0").toIntOrNull() ?: 0,
                    stopBits = props.getProperty("stopBits", "0").toIntOrNull() ?: 0,
                    comandoPeticionHex = props.getProperty("comandoPeticionHex", ""),
                    intervaloMs = (props.getProperty("intervaloMs", "150").toIntOrNull() ?: 150).coerceAtLeast(20),
                    unidadTrama = runCatching { UnidadPeso.valueOf(props.getProperty("unidadTrama", UnidadPeso.KG.name)) }.getOrDefault(UnidadPeso.KG),
                    unidadArticulo = runCatching { UnidadPeso.valueOf(props.getProperty("unidadArticulo", UnidadPeso.KG.name)) }.getOrDefault(UnidadPeso.KG),
                    toleranciaPorc = props.getProperty("toleranciaPorc", "2.0").toDoubleOrNull() ?: 2.0,
                    taraEnvaseGr = props.getProperty("taraEnvaseGr", "0.0").toDoubleOrNull() ?: 0.0,
                    pesoMinimoGr = props.getProperty("pesoMinimoGr", "20.0").toDoubleOrNull() ?: 20.0,
                    umbralCeroGr = props.getProperty("umbralCeroGr", "10.0").toDoubleOrNull() ?: 10.0,
                    muestrasEstables = (props.getProperty("muestrasEstables", "4").toIntOrNull() ?: 4).coerceAtLeast(2),
                    toleranciaEstableGr = props.getProperty("toleranciaEstableGr", "2.0").toDoubleOrNull() ?: 2.0,
                    sonidoActivo = props.getProperty("sonidoActivo", "true").toBoolean(),
                    claveAdmin = props.getProperty("claveAdmin", CONFIG_PASSWORD)
                )
            } catch (e: Exception) {
                // Any read or parse failure yields defaults without rewriting the file, so the bad
                // file stays on disk.
                PesadoConfig()
            }
        }
    }
}

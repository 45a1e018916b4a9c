package com.example.controlpesadolotes

import android.app.Application
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.sql.DriverManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** Ajustes de las pruebas: MariaDB de db/iniciar.sh y báscula simulada, todo en 127.0.0.1. */
val CFG_PRUEBAS = PesadoConfig(
    dbServer = "127.0.0.1", dbUser = "pesado", dbPassword = "pesado123",
    modoConexion = ModoConexion.SIMULADO, tcpHost = "127.0.0.1", intervaloMs = 40, sonidoActivo = false
)

/** Conexión de comprobación con el usuario de la app. */
private fun conexion(opciones: String = "") = DriverManager.getConnection(
    "jdbc:mysql://127.0.0.1:3306/pastelerias?useSSL=false&useUnicode=true&characterEncoding=UTF-8$opciones",
    "pesado", "pesado123"
)

/** Deja las tablas del ERP con los datos de db/esquema.sql (borra las pesadas). */
fun reiniciarBD() =
    conexion("&allowMultiQueries=true").use { it.createStatement().execute(File("db/esquema.sql").readText()) }

/** Sentencias de preparación de una prueba. */
fun ejecutar(vararg sql: String) = conexion().use { c -> sql.forEach { c.createStatement().execute(it) } }

/** Primera columna de la primera fila de una consulta de comprobación. */
fun consultar(sql: String): String? =
    conexion().use { c -> c.createStatement().executeQuery(sql).use { rs -> if (rs.next()) rs.getString(1) else null } }

/** Lanza en un ámbito propio y espera a que acabe todo lo que la función lanzó. */
fun hecho(bloque: (CoroutineScope) -> Unit) = runBlocking { bloque(this) }

/** Regla externa: reinicia la BD y escribe ControlPesado.cfg antes de que arranque la activity. */
class AjustesRule(private val cfg: () -> PesadoConfig = { CFG_PRUEBAS }) : ExternalResource() {
    override fun before() {
        reiniciarBD()
        cfg().guardar(ApplicationProvider.getApplicationContext<Application>())
    }
}

/** La báscula TCP simulada de stubs/, en un puerto libre; los pesos se le dan con [peso]. */
class BasculaStub(vararg opciones: String) : AutoCloseable {
    private val proceso = ProcessBuilder(listOf("python3", "stubs/bascula_tcp.py", "--puerto", "0") + opciones).start()
    private val err = proceso.errorStream.bufferedReader()
    val puerto: Int = Regex(":(\\d+)$").find(err.readLine())!!.groupValues[1].toInt()

    init { Thread { err.forEachLine { } }.apply { isDaemon = true }.start() }

    fun peso(kg: String) = proceso.outputStream.run { write("$kg\n".toByteArray()); flush() }

    override fun close() { proceso.destroy(); proceso.waitFor() }
}

/** Los estados que ControlPesadoApp crea y reparte, para llamar a sus funciones sin pantalla. */
class EstadoApp(cfg: PesadoConfig = CFG_PRUEBAS) {
    val config = mutableStateOf(cfg)
    val cargandoBD = mutableStateOf(false)
    val lotes = mutableStateOf<List<LotePendiente>>(emptyList())
    val statusDB = mutableStateOf("")
    val statusDBOk = mutableStateOf(false)
    val loteActivo = mutableStateOf(false)
    val idStock = mutableIntStateOf(0)
    val idLote = mutableIntStateOf(0)
    val idArticulo = mutableIntStateOf(0)
    val codigoLote = mutableStateOf("")
    val nombreArticulo = mutableStateOf("")
    val formatoLote = mutableStateOf("")
    val pesoTeoricoKg = mutableDoubleStateOf(0.0)
    val pesoArticuloRaw = mutableDoubleStateOf(0.0)
    val unidadesTeoricas = mutableIntStateOf(0)
    val pesadasOK = mutableIntStateOf(0)
    val rechazadas = mutableIntStateOf(0)
    val textoUltima = mutableStateOf("")
    val estadoSemaforo = mutableStateOf(EstadoSemaforo.ESPERA)
    val textoEstado = mutableStateOf("")
    val detalleEstado = mutableStateOf("")
    val alarmaActiva = mutableStateOf(false)
    val mostrarPanelLotes = mutableStateOf(false)
    val pesoNetoKg = mutableDoubleStateOf(0.0)
    val pesoBrutoKg = mutableDoubleStateOf(0.0)
    val pesoEstable = mutableStateOf(false)
    val armado = mutableStateOf(true)
    val dialogoMensaje = mutableStateOf<String?>(null)
    val textoAlarma = mutableStateOf("")

    fun refrescar(scope: CoroutineScope, autoActivar: Boolean, abrirListaSiVacio: Boolean) = refrescarLotes(
        scope, config, cargandoBD, lotes, statusDB, statusDBOk, loteActivo, idStock, idLote, idArticulo,
        codigoLote, nombreArticulo, formatoLote, pesoTeoricoKg, pesoArticuloRaw, unidadesTeoricas, pesadasOK,
        rechazadas, textoUltima, estadoSemaforo, textoEstado, detalleEstado, alarmaActiva, mostrarPanelLotes,
        pesoNetoKg, armado, dialogoMensaje, config.value, autoActivar, abrirListaSiVacio
    )

    fun activar(scope: CoroutineScope, lote: LotePendiente) = activarLote(
        scope, config, alarmaActiva, idStock, idLote, idArticulo, codigoLote, nombreArticulo, formatoLote,
        pesoArticuloRaw, unidadesTeoricas, textoUltima, loteActivo, pesoTeoricoKg, pesadasOK, rechazadas,
        estadoSemaforo, textoEstado, detalleEstado, mostrarPanelLotes, pesoNetoKg, armado, lote, config.value, true
    )

    fun leer(scope: CoroutineScope, brutoKg: Double, estable: Boolean = true) = alRecibirPeso(
        config, pesoBrutoKg, pesoNetoKg, pesoEstable, armado, loteActivo, alarmaActiva, estadoSemaforo,
        textoEstado, detalleEstado, scope, pesoTeoricoKg, idStock, idLote, idArticulo, pesadasOK, lotes,
        unidadesTeoricas, textoUltima, rechazadas, nombreArticulo, codigoLote, textoAlarma, brutoKg, estable, ""
    )

    /** Base de datos recién cargada y L24001 (1.000 kg, 20 uds.) activo, como tras el arranque. */
    fun conPrimerLoteActivo() {
        reiniciarBD()
        lotes.value = cargarLotes(CFG_PRUEBAS)
        hecho { activar(it, lotes.value.first()) }
    }
}

package com.example.controlpesadolotes

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.sql.DriverManager
import org.junit.rules.ExternalResource

/** Ajustes de las pruebas: MariaDB de db/iniciar.sh y báscula simulada, todo en 127.0.0.1. */
val CFG_PRUEBAS = PesadoConfig(
    dbServer = "127.0.0.1", dbUser = "pesado", dbPassword = "pesado123",
    modoConexion = ModoConexion.SIMULADO, tcpHost = "127.0.0.1", intervaloMs = 40, sonidoActivo = false
)

/** Deja las tablas del ERP con los datos de db/esquema.sql (borra las pesadas). */
fun reiniciarBD() {
    val sql = File("db/esquema.sql").readText()
    DriverManager.getConnection(
        "jdbc:mysql://127.0.0.1:3306/pastelerias?allowMultiQueries=true&useSSL=false&useUnicode=true&characterEncoding=UTF-8",
        "pesado", "pesado123"
    ).use { it.createStatement().execute(sql) }
}

/** Primera columna de la primera fila de una consulta de comprobación. */
fun consultar(sql: String): String? =
    DriverManager.getConnection(
        "jdbc:mysql://127.0.0.1:3306/pastelerias?useSSL=false", "pesado", "pesado123"
    ).use { c -> c.createStatement().executeQuery(sql).use { rs -> if (rs.next()) rs.getString(1) else null } }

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

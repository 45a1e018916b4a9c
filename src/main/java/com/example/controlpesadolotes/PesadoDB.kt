/*
 * Gives the weighing screens their database access: it lists open packing lots, records each
 * weighing, counts results and closes a lot by storing its count of accepted weighings. Every
 * public function opens its own JDBC connection through abrirConexion and closes it with use, so
 * no connection or state is shared between calls. Within this object the weighings table is
 * created only by cargarLotesPendientes, so that load has to run before the functions that read or
 * insert weighings. Only finalizarLote uses a manual transaction; the other statements commit on
 * their own.
 */
package com.example.controlpesadolotes

import android.os.Build
import java.sql.Connection
import java.sql.DriverManager
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Acceso directo por JDBC a la base de datos MySQL.
 * Una pesada solo genera: un INSERT en ge_stock_envasado_pesadas y, al finalizar el lote,
 * un UPDATE de cantidad_producida en ge_stock_envasado.
 */
object PesadoDB {

    /**
     * Opens a new connection on every call with a 5000 ms connect timeout and a 10000 ms socket
     * timeout; failures surface as exceptions to the caller.
     */
    private fun abrirConexion(config: PesadoConfig): Connection {
        // Loads the MySQL driver class by name; a ClassNotFoundException is thrown if the driver
        // is not on the classpath.
        Class.forName("com.mysql.jdbc.Driver")
        val url = "jdbc:mysql://${config.dbServer}:${config.dbPort}/${config.dbDatabase}" +
            "?useUnicode=true&characterEncoding=UTF-8" +
            "&connectTimeout=5000&socketTimeout=10000&useSSL=false&autoReconnect=true"
        return DriverManager.getConnection(url, config.dbUser, config.dbPassword)
    }

    /**
     * Weighings are deleted along with their ge_stock_envasado row through the cascading foreign
     * key, and the index on (id_stock_envasado, conforme) matches the per-lot counts grouped by
     * conforme.
     */
    private const val SQL_CREATE_PESADAS = """
        CREATE TABLE IF NOT EXISTS `ge_stock_envasado_pesadas` (
          `id` int(11) NOT NULL AUTO_INCREMENT,
          `id_stock_envasado` int(11) NOT NULL COMMENT 'FK a ge_stock_envasado(id)',
          `id_lote` int(11) NOT NULL COMMENT 'FK a ge_lotes(id)',
          `id_articulo` int(11) NOT NULL COMMENT 'FK a ge_articulos(id)',
          `peso_teorico` decimal(10,3) NOT NULL COMMENT 'Peso nominal del artículo en kg',
          `peso_real` decimal(10,3) NOT NULL COMMENT 'Peso neto leído en kg',
          `peso_bruto` decimal(10,3) NOT NULL DEFAULT 0.000 COMMENT 'Peso bruto leído en kg',
          `desviacion_porc` decimal(8,2) NOT NULL DEFAULT 0.00 COMMENT 'Desviación porcentual',
          `conforme` int(1) NOT NULL DEFAULT 1 COMMENT '1 = Correcto, 0 = Rechazado',
          `puesto` varchar(50) DEFAULT NULL COMMENT 'Equipo de pesaje',
          `created_at` timestamp NOT NULL DEFAULT current_timestamp(),
          PRIMARY KEY (`id`),
          KEY `idx_pesadas_stock_conforme` (`id_stock_envasado`,`conforme`),
          KEY `fk_pesadas_lote` (`id_lote`),
          KEY `fk_pesadas_articulo` (`id_articulo`),
          CONSTRAINT `fk_pesadas_stock_envasado` FOREIGN KEY (`id_stock_envasado`) REFERENCES `ge_stock_envasado` (`id`) ON DELETE CASCADE ON UPDATE CASCADE,
          CONSTRAINT `fk_pesadas_lote` FOREIGN KEY (`id_lote`) REFERENCES `ge_lotes` (`id`) ON UPDATE CASCADE,
          CONSTRAINT `fk_pesadas_articulo` FOREIGN KEY (`id_articulo`) REFERENCES `ge_articulos` (`id`) ON UPDATE CASCADE
        ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_general_ci COMMENT='Registro individual de pesadas por lote envasado'
    """

    /**
     * A NULL finalizado counts as open, and the inner joins drop stock rows whose lot or article
     * is missing. Null texts become '' and null weight or quantity become 0, and pesadas_ok counts
     * only accepted weighings.
     */
    private const val SQL_LOTES_PENDIENTES = """
        SELECT se.id AS id_stock_envasado, se.id_lote, se.id_articulo,
               COALESCE(l.codigo_antiguo, '') AS codigo_antiguo, l.fecha AS fecha_lote,
               COALESCE(a.descripcion, '') AS articulo,
               COALESCE(fp.descripcion, '') AS formato,
               COALESCE(a.peso, 0) AS peso_teorico,
               COALESCE(se.cantidad_producida, 0) AS cantidad_producida,
               (SELECT COUNT(*) FROM ge_stock_envasado_pesadas p
                 WHERE p.id_stock_envasado = se.id AND p.conforme = 1) AS pesadas_ok
        FROM ge_stock_envasado se
        INNER JOIN ge_lotes l ON l.id = se.id_lote
        INNER JOIN ge_articulos a ON a.id = se.id_articulo
        LEFT JOIN ge_formatos_presentacion fp ON fp.id = se.id_formato_presentacion
        WHERE COALESCE(se.finalizado, 0) = 0
        ORDER BY l.codigo_antiguo, a.descripcion
    """

    /**
     * Never throws: any failure, including a bad driver or credentials, becomes (false, message),
     * with the exception class name used when the message is null.
     */
    fun probarConexion(config: PesadoConfig): Pair<Boolean, String> = try {
        abrirConexion(config).use { conn ->
            conn.createStatement().use { it.executeQuery("SELECT 1").close() }
            Pair(
                true,
                "Conexión correcta con ${config.dbDatabase} @ ${config.dbServer}:${config.dbPort} " +
                    "(usuario: ${config.dbUser})"
            )
        }
    } catch (e: Exception) {
        Pair(false, "Error de conexión a BD: ${e.message ?: e.javaClass.simpleName}")
    }

    fun cargarLotesPendientes(config: PesadoConfig): List<LotePendiente> {
        val lista = mutableListOf<LotePendiente>()
        // Created per call and kept local, so the formatter instance is never shared between
        // threads.
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        abrirConexion(config).use { conn ->
            conn.createStatement().use { st ->
                st.execute(SQL_CREATE_PESADAS) // asegura la tabla de detalle
                // Runs after the CREATE TABLE on the same statement, so the pesadas_ok subquery
                // always finds its table.
                st.executeQuery(SQL_LOTES_PENDIENTES).use { rs ->
                    while (rs.next()) {
                        // getDate returns null for a NULL column, which is stored as an empty date
                        // string.
                        val fecha = rs.getDate("fecha_lote")
                        // The produced quantity is read as a double and rounded half up, so 12.5
                        // becomes 13 and 12.4 becomes 12.
                        lista.add(
                            LotePendiente(
                                idStockEnvasado = rs.getInt("id_stock_envasado"),
                                idLote = rs.getInt("id_lote"),
                                idArticulo = rs.getInt("id_articulo"),
                                codigoAntiguo = rs.getString("codigo_antiguo") ?: "",
                                fechaLote = if (fecha != null) sdf.format(fecha) else "",
                                articulo = rs.getString("articulo") ?: "",
                                formato = rs.getString("formato") ?: "",
                                pesoTeoricoRaw = rs.getDouble("peso_teorico"),
                                cantidadProducida = Math.round(rs.getDouble("cantidad_producida")).toInt(),
                                pesadasOk = rs.getInt("pesadas_ok")
                            )
                        )
                    }
                }
            }
        }
        return lista
    }

    /** Devuelve Pair(pesadasOk, rechazos) para un lote de envasado. */
    fun contarPesadas(config: PesadoConfig, idStockEnvasado: Int): Pair<Int, Int> {
        // Both counts stay 0 when the lot has no weighings, because no group rows come back.
        var ok = 0
        var rechazos = 0
        abrirConexion(config).use { conn ->
            conn.prepareStatement(
                "SELECT conforme, COUNT(*) AS total FROM ge_stock_envasado_pesadas " +
                    "WHERE id_stock_envasado = ? GROUP BY conforme"
            ).use { ps ->
                ps.setInt(1, idStockEnvasado)
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        // Any non-zero conforme is read as accepted; if several non-zero groups
                        // existed, only the last one read would be kept.
                        if (rs.getInt("conforme") != 0) ok = rs.getInt("total")
                        else rechazos = rs.getInt("total")
                    }
                }
            }
        }
        return Pair(ok, rechazos)
    }

    fun registrarPesada(config: PesadoConfig, pesada: PesadaRegistro) {
        // The station name is the device model prefixed with "ANDROID-", cut to 50 characters to
        // fit the varchar(50) column.
        val puesto = ("ANDROID-" + Build.MODEL).take(50)
        abrirConexion(config).use { conn ->
            conn.prepareStatement(
                "INSERT INTO ge_stock_envasado_pesadas\n" +
                    "(id_stock_envasado, id_lote, id_articulo, peso_teorico, peso_real, peso_bruto, " +
                    "desviacion_porc, conforme, puesto)\n" +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
            ).use { ps ->
                ps.setInt(1, pesada.idStockEnvasado)
                ps.setInt(2, pesada.idLote)
                ps.setInt(3, pesada.idArticulo)
                ps.setDouble(4, pesada.pesoTeoricoKg)
                ps.setDouble(5, pesada.pesoRealKg)
                ps.setDouble(6, pesada.pesoBrutoKg)
                ps.setDouble(7, pesada.desviacionPorc)
                // The boolean is written as 1 or 0, matching the table's accepted and rejected
                // codes.
                ps.setInt(8, if (pesada.conforme) 1 else 0)
                ps.setString(9, puesto)
                ps.executeUpdate()
            }
        }
    }

    fun loteSigueAbierto(config: PesadoConfig, idStockEnvasado: Int): Boolean =
        abrirConexion(config).use { conn ->
            conn.prepareStatement(
                "SELECT COALESCE(finalizado, 0) AS finalizado FROM ge_stock_envasado WHERE id = ?"
            ).use { ps ->
                ps.setInt(1, idStockEnvasado)
                // Returns false both when the lot is finished and when no row has that id.
                ps.executeQuery().use { rs -> rs.next() && rs.getInt("finalizado") == 0 }
            }
        }

    /**
     * Bloquea ge_stock_envasado con FOR UPDATE y proyecta las pesadas conformes.
     */
    fun finalizarLote(config: PesadoConfig, idStockEnvasado: Int): Int {
        // Auto-commit is turned off so that the lock, the count and the update commit or roll back
        // together.
        abrirConexion(config).use { conn ->
            conn.autoCommit = false
            try {
                // FOR UPDATE holds a row lock until commit or rollback, so a second finalization
                // of the same lot waits here. The result set is discarded because only the lock
                // matters.
                conn.prepareStatement("SELECT id FROM ge_stock_envasado WHERE id = ? FOR UPDATE")
                    .use { ps ->
                        ps.setInt(1, idStockEnvasado)
                        ps.executeQuery().close()
                    }

                // Stays 0 if the count query returns no row.
                var pesadasOk = 0
                conn.prepareStatement(
                    "SELECT COUNT(*) AS total FROM ge_stock_envasado_pesadas " +
                        "WHERE id_stock_envasado = ? AND conforme = 1"
                ).use { ps ->
                    ps.setInt(1, idStockEnvasado)
                    ps.executeQuery().use { rs -> if (rs.next()) pesadasOk = rs.getInt("total") }
                }

                // Overwrites cantidad_producida with the accepted count rather than adding to it.
                // For example, 48 accepted and 3 rejected weighings store 48.0. Calling this again
                // on the same lot recounts and writes the same value.
                conn.prepareStatement(
                    "UPDATE ge_stock_envasado SET cantidad_producida = ?, finalizado = 1 WHERE id = ?"
                ).use { ps ->
                    ps.setDouble(1, pesadasOk.toDouble())
                    ps.setInt(2, idStockEnvasado)
                    ps.executeUpdate()
                }

                conn.commit()
                return pesadasOk
            } catch (e: Exception) {
                // Rollback errors are swallowed so that the original exception is the one
                // rethrown; use still closes the connection afterward.
                runCatching { conn.rollback() }
                throw e
            }
        }
    }
}

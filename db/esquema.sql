-- Base de datos de pruebas para ControlPesadoLotes.
-- Solo contiene las cuatro tablas del ERP que lee PesadoDB, con las columnas
-- que usa, y unos datos de ejemplo. La tabla ge_stock_envasado_pesadas NO se
-- crea aquí: la crea la propia app (SQL_CREATE_PESADAS) con claves foráneas
-- hacia estas tablas, por eso son InnoDB con ids int(11).
--
-- Se puede cargar varias veces (también como usuario de la app, así lo hacen
-- las pruebas): borra las tablas y vuelve a dejar los datos
-- de ejemplo (las pesadas registradas se pierden).
--   mysql -uroot < db/esquema.sql

SET NAMES utf8mb4;

CREATE DATABASE IF NOT EXISTS pastelerias
  CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
USE pastelerias;

-- Orden compatible con las claves foráneas: primero la tabla de la app.
DROP TABLE IF EXISTS ge_stock_envasado_pesadas;
DROP TABLE IF EXISTS ge_stock_envasado;
DROP TABLE IF EXISTS ge_lotes;
DROP TABLE IF EXISTS ge_articulos;
DROP TABLE IF EXISTS ge_formatos_presentacion;

CREATE TABLE ge_lotes (
  id int(11) NOT NULL AUTO_INCREMENT,
  codigo_antiguo varchar(20) DEFAULT NULL,
  fecha date DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_general_ci;

CREATE TABLE ge_articulos (
  id int(11) NOT NULL AUTO_INCREMENT,
  descripcion varchar(100) DEFAULT NULL,
  peso decimal(10,3) DEFAULT NULL COMMENT 'Peso nominal en kg',
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_general_ci;

CREATE TABLE ge_formatos_presentacion (
  id int(11) NOT NULL AUTO_INCREMENT,
  descripcion varchar(100) DEFAULT NULL,
  PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_general_ci;

CREATE TABLE ge_stock_envasado (
  id int(11) NOT NULL AUTO_INCREMENT,
  id_lote int(11) NOT NULL,
  id_articulo int(11) NOT NULL,
  id_formato_presentacion int(11) DEFAULT NULL,
  cantidad_producida decimal(12,3) DEFAULT 0.000 COMMENT 'Unidades del lote',
  finalizado tinyint(1) DEFAULT 0,
  PRIMARY KEY (id),
  KEY idx_stock_lote (id_lote),
  KEY idx_stock_articulo (id_articulo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_general_ci;

INSERT INTO ge_articulos (id, descripcion, peso) VALUES
  (1, 'Ensaimada grande',            1.000),
  (2, 'Tarta de Santiago',           0.500),
  (3, 'Roscón de Reyes nata',        2.000),
  (4, 'Magdalenas caseras bandeja',  0.250),
  (5, 'Pastas de té surtidas',       NULL),   -- sin peso nominal
  (6, 'Bizcocho de yogur',           0.750);

INSERT INTO ge_formatos_presentacion (id, descripcion) VALUES
  (1, 'Caja individual'),
  (2, 'Bolsa granel'),
  (3, 'Bandeja 6 unidades');

INSERT INTO ge_lotes (id, codigo_antiguo, fecha) VALUES
  (1, 'L24001', '2026-12-09'),
  (2, 'L24002', '2026-12-10'),
  (3, 'L24003', '2026-12-11'),
  (4, 'L24004', '2026-12-14'),
  (5, 'L24005', '2026-12-15'),
  (6, 'L24006', '2026-12-02');

-- Un registro de envasado por lote (el id coincide con el del lote).
INSERT INTO ge_stock_envasado
  (id, id_lote, id_articulo, id_formato_presentacion, cantidad_producida, finalizado) VALUES
  (1, 1, 1, 1,     20, 0),
  (2, 2, 2, 1,     50, 0),
  (3, 3, 3, 1,     10, 0),
  (4, 4, 4, NULL, 100, 0),   -- sin formato de presentación
  (5, 5, 5, 2,     30, 0),   -- artículo sin peso
  (6, 6, 6, 3,     40, 1);   -- ya finalizado: no aparece como pendiente

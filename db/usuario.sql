-- Usuario de la app (acceso por TCP a 127.0.0.1).
CREATE USER IF NOT EXISTS 'pesado'@'localhost' IDENTIFIED BY 'pesado123';
CREATE USER IF NOT EXISTS 'pesado'@'127.0.0.1' IDENTIFIED BY 'pesado123';
ALTER USER 'pesado'@'localhost' IDENTIFIED BY 'pesado123';
ALTER USER 'pesado'@'127.0.0.1' IDENTIFIED BY 'pesado123';
GRANT ALL PRIVILEGES ON pastelerias.* TO 'pesado'@'localhost';
GRANT ALL PRIVILEGES ON pastelerias.* TO 'pesado'@'127.0.0.1';
FLUSH PRIVILEGES;

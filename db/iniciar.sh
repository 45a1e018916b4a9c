#!/usr/bin/env bash
# Arranca MariaDB en 127.0.0.1:3306 (si no está ya en marcha) y carga
# db/esquema.sql, dejando las tablas del ERP con los datos de ejemplo.
# No instala nada: antes hace falta
#   DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
# Se ejecuta como root (entra en MariaDB como root por el socket Unix).
#
#   db/iniciar.sh             arranca (si hace falta) y reinicia los datos
#   db/iniciar.sh --detener   para el servidor
set -euo pipefail

DIR="$(cd "$(dirname "$0")" && pwd)"
HOST=127.0.0.1
PUERTO=3306
BD=pastelerias
USUARIO=pesado
CLAVE=pesado123

vivo() { mysqladmin --protocol=socket -uroot ping >/dev/null 2>&1; }

if [ "$(id -u)" != 0 ]; then
  echo "iniciar.sh: hay que ejecutarlo como root" >&2
  exit 1
fi
if ! command -v mariadbd >/dev/null 2>&1; then
  echo "iniciar.sh: falta mariadb-server (apt-get install -y mariadb-server)" >&2
  exit 1
fi

if [ "${1:-}" = "--detener" ]; then
  if vivo; then
    mysqladmin --protocol=socket -uroot shutdown
    echo "MariaDB parado."
  else
    echo "MariaDB no estaba en marcha."
  fi
  exit 0
fi

if ! vivo; then
  # Sin systemd: el script SysV de Debian funciona (service no pasa por
  # policy-rc.d). Si no está, se lanza mysqld_safe a mano.
  if ! { [ -x /etc/init.d/mariadb ] && service mariadb start; }; then
    echo "iniciar.sh: 'service mariadb start' no funcionó; lanzo mysqld_safe" >&2
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    if [ ! -d /var/lib/mysql/mysql ]; then
      mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    fi
    nohup mysqld_safe --user=mysql >/dev/null 2>&1 &
  fi
  for _ in $(seq 60); do
    vivo && break
    sleep 0.5
  done
  if ! vivo; then
    echo "iniciar.sh: MariaDB no responde tras 30 s" >&2
    exit 1
  fi
fi

mysql --protocol=socket -uroot < "$DIR/esquema.sql"
mysql --protocol=socket -uroot < "$DIR/usuario.sql"

# Comprobación por TCP con el usuario de la app, como se conecta ella.
mysql --protocol=tcp -h "$HOST" -P "$PUERTO" -u "$USUARIO" -p"$CLAVE" "$BD" \
  -e "SELECT 1" >/dev/null

cat <<EOF
MariaDB listo:
  host:       $HOST
  puerto:     $PUERTO
  base datos: $BD
  usuario:    $USUARIO
  clave:      $CLAVE
EOF

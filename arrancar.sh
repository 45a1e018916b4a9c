#!/usr/bin/env bash
# Arranca la app con Robolectric como anfitrión Android, contra MariaDB en 127.0.0.1.
#   ./arrancar.sh [SIMULADO|TCP_WIFI|BLUETOOTH|USB_OTG] [segundos]
# En modo TCP_WIFI lanza antes la báscula simulada de stubs/ (peso inicial PESO, en kg); durante
# la ejecución se le dan pesos nuevos con: echo 0.500 > target/bascula.fifo
# Al terminar imprime los textos de la pantalla y deja target/pantalla.png (y target/dialogo.png).
set -euo pipefail
cd "$(dirname "$0")"
MODO=${1:-SIMULADO}
SEGUNDOS=${2:-8}
PUERTO=${PUERTO:-4001}
bash .ci/instalar.sh
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
$SUDO bash db/iniciar.sh
if [ "$MODO" = TCP_WIFI ]; then
  mkdir -p target
  rm -f target/bascula.fifo
  mkfifo target/bascula.fifo
  python3 stubs/bascula_tcp.py --puerto "$PUERTO" --peso "${PESO:-0}" 0<>target/bascula.fifo &
  trap 'kill $! 2>/dev/null' EXIT
fi
mvn -B -q test -Dtest=ArrancarApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dmodo="$MODO" -Dsegundos="$SEGUNDOS" -Dpuerto="$PUERTO"

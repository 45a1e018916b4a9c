#!/usr/bin/env bash
# Instala con apt lo que le falte a una máquina Debian nueva para compilar, probar y arrancar:
# aapt2 y framework-res (recursos Android), MariaDB, Maven, unzip y python3.
set -euo pipefail
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
faltan=()
command -v aapt2 >/dev/null || faltan+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || faltan+=(android-framework-res)
command -v mariadbd >/dev/null || faltan+=(mariadb-server)
command -v mvn >/dev/null || faltan+=(maven)
command -v unzip >/dev/null || faltan+=(unzip)
command -v python3 >/dev/null || faltan+=(python3)
if [ ${#faltan[@]} -gt 0 ]; then
  $SUDO apt-get update -qq
  $SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${faltan[@]}"
fi

#!/usr/bin/env python3
"""Báscula simulada por TCP: sustituye al conversor RS232-a-IP de la báscula
para ejecuciones y pruebas de la app en modo TCP/WiFi.

Escucha en 127.0.0.1:--puerto y manda tramas con el peso actual. El peso (kg,
con punto o coma decimal) se da con --peso y con líneas por la entrada estándar:
    python3 stubs/bascula_tcp.py --peso 1.000         (y escribir pesos a mano)
    mkfifo /tmp/peso; python3 stubs/bascula_tcp.py 0<>/tmp/peso &
    echo 0,500 > /tmp/peso                            (cambia el peso)
Formatos (--formato):
    st      "ST,GS,+0001.234 kg\\r\\n"  (US mientras el peso acaba de cambiar)
    gramos  "  1234 g\\r\\n"
    stx     "\\x02ST,+0001.234 kg\\x03"
Sin --peticion manda una trama cada --intervalo ms; con --peticion HEX (p. ej.
"50" o "0x05") solo contesta cuando recibe esos bytes. El fin de la entrada
estándar no lo para; se para con SIGTERM o Ctrl-C.
"""
import argparse, os, select, signal, socketserver, sys, threading, time

estado = {"peso": 0.0, "cambio": float("-inf")}  # kg y momento del último cambio
cerrojo = threading.Lock()


def trama(formato, estables_s):
    with cerrojo:
        peso, cambio = estado["peso"], estado["cambio"]
    st = "ST" if time.monotonic() - cambio >= estables_s else "US"
    if formato == "gramos":
        return ("%6d g\r\n" % round(peso * 1000)).encode()
    if formato == "stx":
        return b"\x02" + ("%s,%+09.3f kg" % (st, peso)).encode() + b"\x03"
    return ("%s,GS,%+09.3f kg\r\n" % (st, peso)).encode()


def kg(texto):
    return float(texto.strip().replace(",", "."))


def fijar_peso(peso):
    with cerrojo:
        if peso != estado["peso"]:
            estado["peso"], estado["cambio"] = peso, time.monotonic()


def leer_stdin():
    if sys.stdin is None or (os.isatty(0) and os.getpgrp() != os.tcgetpgrp(0)):
        return  # sin entrada, o en segundo plano con terminal (leer daría SIGTTIN)
    for linea in sys.stdin:
        if linea.strip():
            try:
                fijar_peso(kg(linea))
            except ValueError:
                print("bascula_tcp: peso no válido: %r" % linea.strip(), file=sys.stderr)


def hex_a_bytes(texto):
    limpio = texto.upper().replace(" ", "").replace("0X", "")
    return bytes.fromhex(limpio)


class Cliente(socketserver.BaseRequestHandler):
    def handle(self):
        a = self.server.args
        estables_s = a.estables * a.intervalo / 1000.0
        print("bascula_tcp: cliente %s:%d" % self.client_address, file=sys.stderr)
        pendiente, siguiente = b"", time.monotonic()
        try:
            while True:
                espera = None if a.peticion else max(0.0, siguiente - time.monotonic())
                if select.select([self.request], [], [], espera)[0]:
                    datos = self.request.recv(256)
                    if not datos:
                        break  # el cliente cerró
                    if a.peticion:  # una trama por cada petición recibida
                        pendiente += datos
                        while a.peticion in pendiente:
                            pendiente = pendiente.split(a.peticion, 1)[1]
                            self.request.sendall(trama(a.formato, estables_s))
                        pendiente = pendiente[len(pendiente) - len(a.peticion) + 1:]
                if not a.peticion and time.monotonic() >= siguiente:
                    self.request.sendall(trama(a.formato, estables_s))
                    siguiente = time.monotonic() + a.intervalo / 1000.0
        except OSError:
            pass  # conexión rota: se atiende al siguiente
        print("bascula_tcp: cliente %s:%d desconectado" % self.client_address, file=sys.stderr)


class Servidor(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    p = argparse.ArgumentParser(description="Báscula simulada por TCP (conversor RS232-IP)")
    p.add_argument("--puerto", type=int, default=4001, help="0 = uno libre")
    p.add_argument("--peso", type=kg, default=0.0, help="peso inicial en kg")
    p.add_argument("--formato", choices=["st", "gramos", "stx"], default="st")
    p.add_argument("--intervalo", type=int, default=200, help="ms entre tramas")
    p.add_argument("--peticion", type=hex_a_bytes, default=b"", help="bytes HEX que piden una trama")
    p.add_argument("--estables", type=int, default=3,
                   help="intervalos sin cambio de peso antes de mandar ST en vez de US")
    args = p.parse_args()
    estado["peso"] = args.peso  # el peso inicial ya cuenta como estable

    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    try:
        servidor = Servidor(("127.0.0.1", args.puerto), Cliente)
    except OSError as e:
        sys.exit("bascula_tcp: no se puede escuchar en 127.0.0.1:%d: %s" % (args.puerto, e))
    servidor.args = args
    print("bascula_tcp: escuchando en 127.0.0.1:%d" % servidor.server_address[1],
          file=sys.stderr, flush=True)
    threading.Thread(target=leer_stdin, daemon=True).start()
    try:
        servidor.serve_forever(poll_interval=0.1)  # 0,1 s: SIGTERM se atiende rápido
    except KeyboardInterrupt:
        pass
    finally:
        servidor.server_close()


if __name__ == "__main__":
    main()

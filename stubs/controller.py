#!/usr/bin/env python3
"""Stand-in for the GalreNo controller, the server on the host that the controller protocol talks
to. It listens on 127.0.0.1 only. The lookup port (2300) answers "Wws2\\n" with the session ports
joined by \\xFD, then "\\n". Each session port takes an optional login line "ip~user~os~" or
"ip~user~os~~p3~menu" ended by CR LF (a connection that sends nothing within a second is served
too), runs /bin/sh -i on a pseudo-terminal with TERM=wy50 and relays bytes both ways unchanged; a
menu field is typed into the shell as its first line. When the shell ends, the connection closes.

Usage: python3 stubs/controller.py [lookup_port [session_port ...]]   (default 2300 2310 2311)
"""
import os
import pty
import select
import socket
import sys
import threading


def listen(port):
    server = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", port))
    server.listen(5)
    return server


def read_until(conn, end, timeout):
    """Reads until end is seen, the peer closes or timeout seconds pass; returns what came."""
    conn.settimeout(timeout)
    data = b""
    try:
        while end not in data:
            chunk = conn.recv(1024)
            if not chunk:
                break
            data += chunk
    except socket.timeout:
        pass
    conn.settimeout(None)
    return data


def serve_lookup(server, ports):
    reply = b"\xfd".join(str(p).encode() for p in ports) + b"\n"
    while True:
        conn, _ = server.accept()
        with conn:
            if read_until(conn, b"\n", 5).startswith(b"Wws2"):
                conn.sendall(reply)


def read_login(conn):
    """Returns (login fields or None, bytes that were not a login line)."""
    data = read_until(conn, b"\r\n", 1)
    line, sep, rest = data.partition(b"\r\n")
    if sep and b"~" in line:
        return line.decode("iso-8859-1").split("~"), rest
    return None, data


def serve_session(conn):
    fields, pending = read_login(conn)
    pid, fd = pty.fork()
    if pid == 0:
        os.environ["TERM"] = "wy50"
        os.execv("/bin/sh", ["/bin/sh", "-i"])
    if fields and len(fields) > 5 and fields[5]:
        os.write(fd, fields[5].encode("iso-8859-1") + b"\n")
    if pending:
        os.write(fd, pending)
    try:
        while True:
            ready, _, _ = select.select([conn, fd], [], [])
            if conn in ready:
                data = conn.recv(4096)
                if not data:
                    break
                os.write(fd, data)
            if fd in ready:
                try:
                    data = os.read(fd, 4096)
                except OSError:
                    break
                if not data:
                    break
                conn.sendall(data)
    finally:
        conn.close()
        try:
            os.kill(pid, 9)
        except OSError:
            pass
        os.waitpid(pid, 0)
        os.close(fd)


def serve_sessions(server):
    while True:
        conn, _ = server.accept()
        threading.Thread(target=serve_session, args=(conn,), daemon=True).start()


def main():
    ports = [int(p) for p in sys.argv[1:]] or [2300, 2310, 2311]
    lookup, sessions = ports[0], ports[1:]
    for port in sessions:
        threading.Thread(target=serve_sessions, args=(listen(port),), daemon=True).start()
    print("controller: lookup on 127.0.0.1:%d, sessions on %s" % (lookup, sessions), flush=True)
    serve_lookup(listen(lookup), sessions)


if __name__ == "__main__":
    main()

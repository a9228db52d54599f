# A plain stand-in for the router device (RouterOS API over TCP), for trying the app here.
# Run: python3 stubs/router.py --user admin --password secret [--identity NAME] [--port 8728]
import argparse
import socketserver

PREFIXES = [(0x80, 1, 0), (0x4000, 2, 0x8000), (0x200000, 3, 0xC00000), (0x10000000, 4, 0xE0000000)]


def encode(word):
    data = word.encode()
    n = len(data)
    for limit, size, mark in PREFIXES:
        if n < limit:
            return (n | mark).to_bytes(size, "big") + data
    return b"\xf0" + n.to_bytes(4, "big") + data


def read_word(f):
    first = f.read(1)
    if not first:
        raise EOFError
    b = first[0]
    if b >= 0xF0:
        n = int.from_bytes(f.read(4), "big")
    else:
        extra = 0 if b < 0x80 else 1 if b < 0xC0 else 2 if b < 0xE0 else 3
        n = int.from_bytes(first + f.read(extra), "big") & ~(PREFIXES[extra][2])
    return f.read(n).decode(errors="replace")


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        while True:
            try:
                sentence = list(iter(lambda: read_word(self.rfile), ""))
            except EOFError:
                return
            print(self.client_address[0], sentence, flush=True)
            if not sentence:
                continue
            args = dict(w[1:].split("=", 1) for w in sentence[1:] if w.startswith("=") and "=" in w[1:])
            if sentence[0] == "/login":
                right = args.get("name") == ARGS.user and args.get("password") == ARGS.password
                reply = [["!done"]] if right else [["!trap", "=message=invalid user name or password"], ["!done"]]
            elif sentence[0] == "/system/identity/print":
                reply = [["!re", "=name=" + ARGS.identity], ["!done"]]
            else:
                reply = [["!done"]]
            self.wfile.write(b"".join(encode(w) for s in reply for w in s + [""]))


if __name__ == "__main__":
    p = argparse.ArgumentParser(description="Plain stand-in for a RouterOS API device.")
    p.add_argument("--user", required=True)
    p.add_argument("--password", required=True)
    p.add_argument("--identity", default="router")
    p.add_argument("--port", type=int, default=8728)
    ARGS = p.parse_args()
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    print("RouterOS API stand-in on 127.0.0.1:%d" % ARGS.port, flush=True)
    socketserver.ThreadingTCPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()

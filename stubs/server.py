# A plain stand-in for the app's server, for trying the app here.
# Keeps everything in memory; run: python3 stubs/server.py --port 8080
import argparse
import json
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

LINK_CMDS = [
    ["/system/identity/print"],
    ["/ip/address/print", "=.proplist=address,interface"],
    ["/system/note/set", "=note=Linked as {name} ({ident})"],
]

lock = threading.RLock()
tokens = set()
sessions = {}
notices = []
counter = [0]


class Fail(Exception):
    def __init__(self, status, err, msg):
        super().__init__(msg)
        self.status, self.err, self.msg = status, err, msg


def router(rid, name, role, os, state, address, ago):
    hs = None if ago is None else time.time() - ago
    return {"id": rid, "name": name, "role": role, "os": os, "state": state,
            "address": address, "hs": hs}


routers = [
    router(1, "Office", "main", "RouterOS 7.14", "linked", "10.77.0.1", 20),
    router(2, "Warehouse", "branch", "RouterOS 6.49", "linked", "10.77.0.2", 7200),
    router(3, "Shop", "branch", "RouterOS 7.12", "none", "", None),
    router(4, "Kiosk", "branch", "", "waiting", "", None),
]


def ago(r):
    return None if r["hs"] is None else int(time.time() - r["hs"])


def public(r):
    out = {k: v for k, v in r.items() if k != "hs"}
    out["handshakeAgoSec"] = ago(r)
    return out


def find_router(rid):
    for r in routers:
        if str(r["id"]) == str(rid):
            return r
    raise Fail(404, "net.router", "No router %s" % rid)


# --- chat ---------------------------------------------------------------

def msg(text, **extra):
    counter[0] += 1
    m = {"id": str(counter[0]), "text": text, "at": time.strftime("%H:%M")}
    m.update({k: v for k, v in extra.items() if v is not None})
    return m


def summary_card():
    linked = [r for r in routers if r["state"] == "linked"]
    fields = []
    for r in routers:
        a = ago(r)
        where = r["address"] or "no address"
        fields.append({"label": r["name"], "value": "%s\n%s, %s" % (
            r["state"], where, "never" if a is None else "%d s ago" % a)})
    pct = round(100 * len(linked) / len(routers)) if routers else 0
    return {"kind": "routers", "gauge": pct, "fields": fields,
            "title": "%d of %d routers linked" % (len(linked), len(routers))}


def menu_row():
    return [{"t": "Refresh", "a": "status"}, {"t": "Rename me", "a": "rename"}]


def chat(body):
    a, text, src = body.get("a"), body.get("text"), body.get("from")
    if not a and text is None:
        return [msg("Hello, %s. Ask me anything or pick a button." % ARGS.name, rows=[[
            {"t": "Routers", "a": "status"},
            {"t": "Help", "u": "https://example.org/help"},
            {"t": "Copy code", "c": ARGS.code or ARGS.name},
        ]])]
    if not a:
        lines = text.splitlines() or [""]
        card = {"kind": "echo", "title": "About your text", "gauge": len(text) % 101,
                "fields": [
                    {"label": "Characters", "value": str(len(text))},
                    {"label": "Words", "value": str(len(text.split()))},
                    {"label": "Lines", "value": "%s\n%s" % (lines[0], lines[-1])},
                ]}
        return [msg("You said: “%s”" % text, card=card)]
    if a == "status":
        return [msg("Your routers:", replace=src, card=summary_card(), rows=[menu_row()])]
    if a == "rename":
        return [msg("Your name is %s. What should I call you?" % ARGS.name,
                    input={"kind": "text", "a": "rename.set", "hint": "New name"})]
    if a == "rename.set":
        old, ARGS.name = ARGS.name, text.strip()
        return [msg("Renamed “%s” to “%s”." % (old, ARGS.name), rows=[menu_row()])]
    raise Fail(400, "chat.action", "Unknown action %s" % a)


def notice(title, body, message):
    notices.append({"id": len(notices) + 1, "title": title, "body": body, "message": message})


# --- linking ------------------------------------------------------------

def word(reply, key):
    for w in reply:
        if w.startswith("=%s=" % key):
            return w[len(key) + 2:]
    return ""


def step(sid, s):
    seq = s["seq"]
    if seq < len(LINK_CMDS):
        ident = word(s["replies"][0], "name") if s["replies"] else ""
        fill = {"name": s["router"]["name"], "ident": ident}
        return {"session": sid, "seq": seq, "cmd": [w.format(**fill) for w in LINK_CMDS[seq]]}
    r = s["router"]
    ident = word(s["replies"][0], "name") or r["name"]
    lan = word(s["replies"][1], "address").split("/")[0]
    r.update(state="linked", hs=time.time(),
             address=lan or re.sub(r"[^a-z0-9]+", "-", ident.lower()).strip("-") + ".lan")
    del sessions[sid]
    notice("Router linked", "%s is linked at %s" % (r["name"], r["address"]),
           msg("%s is now linked." % r["name"], card=summary_card(), rows=[menu_row()]))
    return {"session": sid, "seq": seq, "done": True, "address": r["address"]}


def link_begin(body):
    r = find_router(body.get("routerId"))
    sid = secrets.token_hex(8)
    sessions[sid] = {"router": r, "seq": 0, "replies": [], "prev": r["state"]}
    r["state"] = "waiting"
    return step(sid, sessions[sid])


def link_state(query):
    r = public(find_router(query.get("routerId")))
    return {k: r[k] for k in ("state", "address", "handshakeAgoSec")}


def link_next(body):
    sid = body.get("session")
    s = sessions.get(sid)
    if s is None:
        raise Fail(404, "net.link.gone", "No such link session")
    if "fail" in body and "seq" not in body:
        s["router"]["state"] = s["prev"] or "none"
        del sessions[sid]
        return {}
    if body.get("seq") != s["seq"]:
        raise Fail(409, "net.link.out_of_step", "Expected step %d" % s["seq"])
    reply = body.get("reply") or []
    if "!done" not in reply:
        raise Fail(400, "net.link.bad_reply", "The router did not finish the command")
    s["replies"].append(reply)
    s["seq"] += 1
    return step(sid, s)


# --- HTTP ---------------------------------------------------------------

def login(body):
    if body.get("code") != ARGS.code or body.get("password") != ARGS.password:
        raise Fail(401, "login", "Wrong code or password")
    return new_token()


def activate(body):
    if body.get("code") != ARGS.code or body.get("activation") != ARGS.activation:
        raise Fail(403, "activation", "Wrong code or activation secret")
    ARGS.password = body["password"]
    return new_token()


def new_token():
    t = secrets.token_urlsafe(24)
    tokens.add(t)
    return {"token": t, "name": ARGS.name}


def logout(token):
    tokens.discard(token)
    return {}


def unseen(body):
    got = set(body.get("got") or [])
    fresh = [n for n in notices if n["id"] not in got]
    return {"notices": fresh, "unseen": len(fresh), "next": 5 if body.get("live") else 60}


ROUTES = {
    ("POST", "/api/net/login"): login,
    ("POST", "/api/net/activate"): activate,
    ("GET", "/api/net/hello"): lambda q: {"name": ARGS.name, "code": ARGS.code,
                                          "canLink": not ARGS.no_link, "readOnly": ARGS.read_only},
    ("GET", "/api/net/routers"): lambda q: [public(r) for r in routers],
    ("POST", "/api/net/link/begin"): link_begin,
    ("POST", "/api/net/link/next"): link_next,
    ("GET", "/api/net/link/state"): link_state,
    ("POST", "/api/chat/send"): lambda b: {"messages": chat(b)},
    ("POST", "/api/chat/notices"): unseen,
}
OPEN = ("/api/net/login", "/api/net/activate")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_api("GET")

    def do_POST(self):
        self.handle_api("POST")

    def handle_api(self, method):
        url = urlsplit(self.path)
        try:
            token = self.headers.get("Authorization", "")[len("Bearer "):]
            fn = ROUTES.get((method, url.path))
            if (method, url.path) == ("POST", "/api/net/logout"):
                fn = lambda body: logout(token)
            if fn is None:
                raise Fail(404, "not_found", "No %s %s" % (method, url.path))
            if url.path not in OPEN and token not in tokens:
                raise Fail(401, "auth", "Please sign in again")
            if method == "GET":
                arg = {k: v[0] for k, v in parse_qs(url.query).items()}
            else:
                raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
                arg = json.loads(raw or b"{}")
            with lock:
                out = fn(arg)
            self.send(200, out)
        except Fail as e:
            self.send(e.status, {"err": e.err, "msg": e.msg})

    def send(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    p = argparse.ArgumentParser(description="Plain stand-in for the app's server.")
    p.add_argument("--port", type=int, default=8080)
    p.add_argument("--code", default="", help="owner code (default empty)")
    p.add_argument("--activation", default="", help="activation secret (default empty)")
    p.add_argument("--name", default="Owner")
    p.add_argument("--password", default="secret", help="starting password")
    p.add_argument("--no-link", action="store_true", help="hello says canLink false")
    p.add_argument("--read-only", action="store_true", help="hello says readOnly true")
    ARGS = p.parse_args()
    notice("Welcome", "The stand-in server is up with %d routers" % len(routers),
           msg("Welcome back, %s." % ARGS.name, card=summary_card(), rows=[menu_row()]))
    print("Serving on http://127.0.0.1:%d" % ARGS.port)
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()

"""Stand-in for the app's account server (HTTP + JSON), run on this machine by start.py.

A plain sign-in stand-in: e-mail and a 6+ character password, a random token issued per sign-in,
usage counted from what /api/usage/soniox records, a monthly limit, a recognition key for the
recognition_ws stand-in, and a plain LLM stand-in for /api/translate whose answer is computed
word by word from the text, the two languages and the history it is given.
"""
import json
import re
import secrets
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# word lists of the translation stand-in: one row per meaning, columns zh, ru, en
LEXICON = [
    ("明天", "завтра", "tomorrow"), ("今天", "сегодня", "today"), ("发", "отправить", "send"),
    ("样品", "образцы", "samples"), ("你好", "привет", "hello"), ("谢谢", "спасибо", "thanks"),
    ("我们", "мы", "we"), ("价格", "цена", "price"), ("会议", "встреча", "meeting"),
    ("合同", "контракт", "contract"), ("工厂", "завод", "factory"), ("好", "хорошо", "good"),
    ("不", "нет", "no"), ("是", "да", "yes"), ("请", "пожалуйста", "please"), ("我", "я", "i"),
    ("你", "ты", "you"), ("货", "груз", "cargo"), ("提单", "коносамент", "bill of lading"),
]
COL = {"zh": 0, "ru": 1, "en": 2}


def words(text, lang):
    """Splits text into lexicon words (longest match for Chinese) and leftover pieces."""
    if lang != "zh":
        return re.findall(r"\w+|[^\w\s]", text)
    keys = sorted((row[0] for row in LEXICON), key=len, reverse=True)
    out, i = [], 0
    while i < len(text):
        hit = next((k for k in keys if text.startswith(k, i)), None)
        out.append(hit or text[i])
        i += len(hit) if hit else 1
    return [w for w in out if not w.isspace()]


def translate(text, src, dst, history=(), terms=()):
    """Word-by-word translation; terms are (source, target) pairs that take precedence.
    A line that continues the last history entry (no closing punctuation there) is not capitalised."""
    table = dict(terms)
    for row in LEXICON:
        if src in COL and dst in COL:
            table.setdefault(row[COL[src]].lower(), row[COL[dst]])
    out = [table.get(w.lower(), w) for w in words(text, src)]
    if dst == "zh":
        return "".join(out)
    s = ""
    for w in out:
        s += w if not s or re.match(r"[^\w\s]", w) else " " + w
    last = history[-1].get("text", "") if history else ""
    if s and (not last or last.rstrip()[-1:] in ".!?。！？"):
        s = s[0].upper() + s[1:]
    return s


class Store:
    def __init__(self, ws_url, limit_minutes):
        self.lock = threading.Lock()
        self.users = {}      # email -> {"password", "seconds"}
        self.tokens = {}     # token -> email
        self.keys = set()    # recognition keys issued
        self.ws_url = ws_url
        self.limit = limit_minutes


def handler(store):
    class H(BaseHTTPRequestHandler):
        def log_message(self, *a):
            pass

        def reply(self, status, obj):
            b = json.dumps(obj, ensure_ascii=False).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json; charset=utf-8")
            self.send_header("Content-Length", str(len(b)))
            self.end_headers()
            self.wfile.write(b)

        def do_POST(self):
            n = int(self.headers.get("Content-Length") or 0)
            try:
                body = json.loads(self.rfile.read(n) or b"{}")
            except ValueError:
                return self.reply(400, {"error": "Request body is not JSON"})
            path = self.path.split("?")[0]
            with store.lock:
                if path in ("/api/account/register", "/api/account/login"):
                    return self.account(path.endswith("register"), body)
                auth = self.headers.get("Authorization", "")
                email = store.tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
                if email is None:
                    return self.reply(401, {"error": "Session expired, please sign in again"})
                user = store.users[email]
                if path == "/api/me":
                    return self.reply(200, {"email": email, "balance": None,
                                            "limits": {"monthlySonioxMinutes": store.limit},
                                            "month": {"sonioxSeconds": user["seconds"]}})
                if path == "/api/usage/soniox":
                    user["seconds"] += max(0, int(body.get("seconds", 0)))
                    return self.reply(200, {"month": {"sonioxSeconds": user["seconds"]}})
                if path == "/api/soniox-key":
                    if user["seconds"] >= store.limit * 60:
                        return self.reply(402, {"error": "This month's %d minutes are used up" % store.limit})
                    key = secrets.token_hex(12)
                    store.keys.add(key)
                    return self.reply(200, {"apiKey": key, "wsUrls": [store.ws_url]})
                if path == "/api/translate":
                    text = str(body.get("text", ""))
                    return self.reply(200, {"text": translate(text, body.get("from", ""), body.get("to", ""),
                                                              body.get("history") or [])})
            self.reply(404, {"error": "No such route: " + path})

        def account(self, register, body):
            email = str(body.get("email", "")).strip().lower()
            pw = str(body.get("password", ""))
            if not email or not pw:
                return self.reply(400, {"error": "Enter both e-mail and password"})
            if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
                return self.reply(400, {"error": "That does not look like an e-mail address"})
            if register:
                if len(pw) < 6:
                    return self.reply(400, {"error": "Password must be at least 6 characters"})
                if email in store.users:
                    return self.reply(409, {"error": "This e-mail is already registered"})
                store.users[email] = {"password": pw, "seconds": 0}
            elif store.users.get(email, {}).get("password") != pw:
                return self.reply(401, {"error": "Wrong e-mail or password"})
            token = secrets.token_hex(16)
            store.tokens[token] = email
            self.reply(200, {"token": token, "email": email})
    return H


def serve(port, store):
    srv = ThreadingHTTPServer(("127.0.0.1", port), handler(store))
    threading.Thread(target=srv.serve_forever, daemon=True).start()
    return srv

"""Stand-in for the real-time speech recognition socket (WebSocket), run on this machine by start.py.

The first text frame is the session config: its api_key must be one that app_server issued,
otherwise {"error_code": 401, ...} is sent and the socket closed. Then 16-bit little-endian mono
PCM at the config's sample_rate arrives in binary frames. Every 100 ms block is measured: a loud
block counts as speech, and each 300 ms of speech becomes one final word of the source language,
picked from app_server's word list by the block's loudness. A phrase that starts very loud (over a
quarter of full scale) is taken as the first language hint, any other as the other language. After
600 ms of silence the phrase gets its translation tokens (translated by app_server.translate) and a
final <end>. Every answer carries total_audio_proc_ms, the length of audio received so far.
"""
import base64
import hashlib
import json
import math
import socketserver
import struct
import threading

import app_server

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"


class Session:
    def __init__(self, config):
        hints = config.get("language_hints") or ["zh"]
        self.dst = (config.get("translation") or {}).get("target_language", "")
        self.src = next((h for h in hints if h != self.dst and h in app_server.COL), hints[0])
        if self.src not in app_server.COL:
            self.src = "zh"
        self.first = hints[0] if hints[0] in app_server.COL else self.src
        self.lang = self.src
        self.block = int(config.get("sample_rate", 16000)) // 10 * 2   # bytes in 100 ms
        self.pending = b""
        self.total_ms = 0
        self.speech_ms = 0
        self.silence_ms = 0
        self.phrase = []

    def feed(self, pcm):
        """Returns the token lists produced by this audio."""
        out = []
        self.pending += pcm
        while len(self.pending) >= self.block:
            blk, self.pending = self.pending[:self.block], self.pending[self.block:]
            self.total_ms += 100
            n = len(blk) // 2
            samples = struct.unpack("<%dh" % n, blk)
            rms = math.sqrt(sum(s * s for s in samples) / n)
            if rms > 32768 * 0.008:
                self.silence_ms = 0
                self.speech_ms += 100
                if self.speech_ms == 100:
                    self.lang = self.first if rms > 32768 * 0.25 else self.src
                if self.speech_ms % 300 == 0:
                    word = app_server.LEXICON[int(rms // 700) % len(app_server.LEXICON)][app_server.COL[self.lang]]
                    if self.lang != "zh" and self.phrase:
                        word = " " + word
                    self.phrase.append(word)
                    out.append([{"text": word, "is_final": True, "language": self.lang}])
            else:
                self.silence_ms += 100
                if self.phrase and self.silence_ms >= 600:
                    text = "".join(self.phrase).strip()
                    toks = []
                    if self.dst and self.dst != self.lang:
                        toks.append({"text": app_server.translate(text, self.lang, self.dst), "is_final": True,
                                     "language": self.dst, "translation_status": "translation"})
                    toks.append({"text": "<end>", "is_final": True})
                    out.append(toks)
                    self.phrase, self.speech_ms = [], 0
        return out


def handler(store):
    class H(socketserver.StreamRequestHandler):
        def send(self, opcode, payload):
            head = bytes([0x80 | opcode])
            n = len(payload)
            if n < 126:
                head += bytes([n])
            elif n < 65536:
                head += bytes([126]) + struct.pack(">H", n)
            else:
                head += bytes([127]) + struct.pack(">Q", n)
            self.wfile.write(head + payload)
            self.wfile.flush()

        def send_json(self, obj):
            self.send(1, json.dumps(obj, ensure_ascii=False).encode())

        def frame(self):
            b = self.rfile.read(2)
            if len(b) < 2:
                return None, None
            opcode, n = b[0] & 15, b[1] & 127
            if n == 126:
                n = struct.unpack(">H", self.rfile.read(2))[0]
            elif n == 127:
                n = struct.unpack(">Q", self.rfile.read(8))[0]
            mask = self.rfile.read(4) if b[1] & 128 else b"\0\0\0\0"
            data = self.rfile.read(n)
            return opcode, bytes(c ^ mask[i % 4] for i, c in enumerate(data))

        def handle(self):
            headers = {}
            self.rfile.readline()
            while True:
                line = self.rfile.readline().decode("latin-1").strip()
                if not line:
                    break
                k, _, v = line.partition(":")
                headers[k.strip().lower()] = v.strip()
            accept = base64.b64encode(hashlib.sha1((headers.get("sec-websocket-key", "") + GUID).encode()).digest())
            proto = headers.get("sec-websocket-protocol", "").split(",")[0].strip()
            self.wfile.write(b"HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                             b"Sec-WebSocket-Accept: " + accept + b"\r\n"
                             + (("Sec-WebSocket-Protocol: %s\r\n" % proto).encode() if proto else b"") + b"\r\n")
            session = None
            while True:
                opcode, data = self.frame()
                if opcode is None or opcode == 8:
                    self.send(8, struct.pack(">H", 1000))
                    return
                if opcode == 9:
                    self.send(10, data)
                elif opcode == 1 and session is None:
                    config = json.loads(data.decode() or "{}")
                    with store.lock:
                        ok = config.get("api_key") in store.keys
                    if not ok:
                        self.send_json({"error_code": 401, "error_message": "Invalid or missing api_key"})
                        self.send(8, struct.pack(">H", 1008) + b"unauthorized")
                        return
                    session = Session(config)
                elif opcode == 2 and session is not None:
                    for toks in session.feed(data):
                        self.send_json({"tokens": toks, "total_audio_proc_ms": session.total_ms})
                    if session.total_ms % 1000 == 0:
                        self.send_json({"tokens": [], "total_audio_proc_ms": session.total_ms})
    return H


def serve(port, store):
    srv = socketserver.ThreadingTCPServer(("127.0.0.1", port), handler(store))
    srv.daemon_threads = True
    threading.Thread(target=srv.serve_forever, daemon=True).start()
    return srv

"""Stand-in for the offline pack's file mirrors (HTTP), run on this machine by start.py.

Serves the files under its root folder at /<path>: 200 for a whole file, 206 with Content-Range
for a "Range: bytes=N-" request, 404 for a missing file. /redirect/<path> answers 302 to /<path>.
Each 16 KB is sent after a short pause (PACK_DELAY seconds, default 0.02) so that a download can
be paused half way.
"""
import os
import re
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def handler(root):
    delay = float(os.environ.get("PACK_DELAY", "0.02"))

    class H(BaseHTTPRequestHandler):
        def log_message(self, *a):
            pass

        def do_GET(self):
            path = self.path.split("?")[0]
            if path.startswith("/redirect/"):
                self.send_response(302)
                self.send_header("Location", path[len("/redirect"):])
                self.send_header("Content-Length", "0")
                return self.end_headers()
            file = os.path.realpath(os.path.join(root, path.lstrip("/")))
            if not file.startswith(os.path.realpath(root) + os.sep) or not os.path.isfile(file):
                self.send_response(404)
                self.send_header("Content-Length", "0")
                return self.end_headers()
            size = os.path.getsize(file)
            m = re.match(r"bytes=(\d+)-$", self.headers.get("Range", ""))
            start = int(m.group(1)) if m else 0
            if m and start >= size:
                self.send_response(416)
                self.send_header("Content-Range", "bytes */%d" % size)
                self.send_header("Content-Length", "0")
                return self.end_headers()
            self.send_response(206 if m else 200)
            if m:
                self.send_header("Content-Range", "bytes %d-%d/%d" % (start, size - 1, size))
            self.send_header("Content-Length", str(size - start))
            self.end_headers()
            with open(file, "rb") as f:
                f.seek(start)
                try:
                    for chunk in iter(lambda: f.read(16384), b""):
                        self.wfile.write(chunk)
                        time.sleep(delay)
                except (BrokenPipeError, ConnectionResetError):
                    pass
    return H


def serve(port, root):
    srv = ThreadingHTTPServer(("127.0.0.1", port), handler(root))
    srv.daemon_threads = True
    threading.Thread(target=srv.serve_forever, daemon=True).start()
    return srv

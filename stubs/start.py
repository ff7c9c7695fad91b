"""Starts the stand-ins on this machine: app_server on PORT, recognition_ws on PORT+1, pack_host
on PORT+2 (serving the folder given by --pack). PORT 0 picks free ports. Prints the addresses to
give the app as settings, then runs until stopped.

    python3 stubs/start.py [--port 8790] [--pack DIR] [--limit MINUTES]
"""
import argparse
import os
import sys
import threading

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import app_server
import pack_host
import recognition_ws

a = argparse.ArgumentParser()
a.add_argument("--port", type=int, default=8790)
a.add_argument("--pack", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "pack"))
a.add_argument("--limit", type=int, default=60, help="monthly minutes per account")
args = a.parse_args()
os.makedirs(args.pack, exist_ok=True)

store = app_server.Store("", args.limit)
ws = recognition_ws.serve(args.port and args.port + 1, store)
store.ws_url = "ws://127.0.0.1:%d/transcribe-websocket" % ws.server_address[1]
app = app_server.serve(args.port, store)
pack = pack_host.serve(args.port and args.port + 2, args.pack)
print("-Decho.api=http://127.0.0.1:%d -Decho.mirrors=http://127.0.0.1:%d/ ws=%s"
      % (app.server_address[1], pack.server_address[1], store.ws_url), flush=True)
threading.Event().wait()

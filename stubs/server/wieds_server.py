#!/usr/bin/env python3
"""Stand-in for the wieds content server, which commands the display boxes and is not available
here. It is not that server: it serves the client calls of shared/server-api.md from a data folder,
keeps registered devices in memory only, and answers from that data and from what the app sent.

    python3 wieds_server.py DATA_DIR PORT CERT_PEM

It listens on 127.0.0.1:PORT. The app reaches it through Java's proxy settings (https.proxyHost,
https.proxyPort): each connection opens with the proxy's CONNECT, then turns to TLS with the
certificate and private key in CERT_PEM, which the app must trust; only the URL's path is used.
DATA_DIR/server.json holds the organisations, the lines' tasks, the resources (each with the file
or the folder of pages it serves, under DATA_DIR), the app's versionCode and the APK file.
"""
import io
import json
import os
import ssl
import sys
import threading
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_DIR = sys.argv[1]
with open(os.path.join(DATA_DIR, "server.json"), encoding="utf-8") as f:
    DATA = json.load(f)
DEVICES = {}  # deviceUUID -> ClientInfo dict, plus its jprid
LOCK = threading.Lock()


def resource(res_id, res_type):
    for res in DATA["resources"]:
        if str(res["resId"]) == res_id and res["resType"].upper() == res_type.upper():
            return res
    return None


def pages(res):
    folder = os.path.join(DATA_DIR, res["path"])
    return sorted((n for n in os.listdir(folder) if n.endswith(".html")), key=lambda n: int(n[:-5]))


def res_info(res):
    path = os.path.join(DATA_DIR, res["path"])
    info = {k: res[k] for k in ("resId", "desc", "fileName", "resType", "updateTime")}
    info["fileNo"] = res.get("fileNo", "")
    if res["resType"] == "PDF":
        info["fileCount"] = len(pages(res))
        info["fileSize"] = sum(os.path.getsize(os.path.join(path, n)) for n in pages(res))
        info["zipFileName"] = os.path.splitext(res["fileName"])[0] + ".zip"
    else:
        info["fileCount"] = 1
        info["fileSize"] = os.path.getsize(path)
        info["zipFileName"] = ""
    return info


def client_info(device):
    return {k: v for k, v in device.items() if k != "jprid"}


class Handler(BaseHTTPRequestHandler):
    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.close_connection = False

    def reply(self, body, status=200, kind="text/plain; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        parts = url.path.strip("/").split("/")
        if url.path == "/clientapk/version.json":
            return self.reply(json.dumps({"versionCode": DATA["versionCode"]}), kind="application/json")
        if url.path == "/client/getapk":
            with open(os.path.join(DATA_DIR, DATA["apk"]), "rb") as f:
                return self.reply(f.read(), kind="application/vnd.android.package-archive")
        if len(parts) == 4 and parts[:2] == ["client", "getresinfo"]:
            res = resource(parts[2], parts[3])
            return self.reply(json.dumps(res_info(res), ensure_ascii=False) if res else "")
        if len(parts) == 4 and parts[:2] == ["client", "getres"]:
            res = resource(parts[2], parts[3])
            ouuid = parse_qs(url.query).get("ouuid", [""])[0]
            if res is None:
                return self.reply("not found", 404)
            if not any(org["orgUUID"] == ouuid for org in DATA["orgs"]):
                return self.reply("forbidden", 403)
            path = os.path.join(DATA_DIR, res["path"])
            if res["resType"] == "PDF":
                buf = io.BytesIO()
                with zipfile.ZipFile(buf, "w") as z:
                    for name in pages(res):
                        z.write(os.path.join(path, name), name)
                return self.reply(buf.getvalue(), kind="application/zip")
            with open(path, "rb") as f:
                return self.reply(f.read(), kind="application/octet-stream")
        self.reply("not found", 404)

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
        path = urlsplit(self.path).path
        with LOCK:
            device = DEVICES.get(form.get("duuid", ""))
            if path == "/client/sysinit":
                org = next((o for o in DATA["orgs"] if o["orgUUID"] == form.get("ouuid")), None)
                if org is None:
                    return self.reply("fail")
                if sum(d["orgUUID"] == org["orgUUID"] for d in DEVICES.values()) >= org["maxDevices"]:
                    return self.reply("over_limit")
                device_id = len(DEVICES) + 1
                device = {"orgId": org["orgId"], "orgName": org["orgName"], "orgUUID": org["orgUUID"],
                          "deviceId": device_id, "deviceCode": "D%04d" % device_id,
                          "deviceUUID": uuid.uuid4().hex, "lineName": org["lineName"], "desc": ""}
                DEVICES[device["deviceUUID"]] = device
                return self.reply(json.dumps(device, ensure_ascii=False), kind="application/json")
            if path == "/client/checkstatus":
                return self.reply("1" if device and device["orgUUID"] == form.get("ouuid") else "0")
            if path == "/client/getclientinfo":
                return self.reply(json.dumps(client_info(device), ensure_ascii=False) if device else "")
            if path == "/client/gettasks":
                tasks = []
                for task in DATA["lines"].get(device["lineName"], []) if device else []:
                    res = resource(str(task["resId"]), task["resType"])
                    tasks.append(dict(task, fileCount=res_info(res)["fileCount"]))
                return self.reply(json.dumps(tasks, ensure_ascii=False), kind="application/json")
            if path == "/client/uploadjprid":
                if device:
                    device["jprid"] = form.get("jprid")
                return self.reply("ok")
        self.reply("not found", 404)

    def log_message(self, fmt, *args):
        sys.stderr.write("server: " + (fmt % args) + "\n")


if __name__ == "__main__":
    TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    TLS.load_cert_chain(sys.argv[3])
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler).serve_forever()

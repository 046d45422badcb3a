#!/usr/bin/env python3
"""Stand-in for the device server that the app talks to, which is not part of this project.

It keeps its state in memory: the PINs it accepts (given when it starts), the registered
devices and one campaign for all of them. It answers what services/ApiService calls:

  POST /api/device/register            register a device with an issued PIN
  GET  /api/device/status/{uuid}       whether the device is verified
  GET  /api/device/heartbeat/{uuid}    verification and the running campaign

and, for the operator:

  GET  /operator/devices               the registered devices
  POST /operator/devices/{uuid}/verify verify a device
  POST /operator/campaign              start or change the campaign:
                                       {"url_media": ..., "start_at": ..., "end_at": ...}
                                       (ISO-8601; start_at defaults to now, end_at to a day later)
  POST /operator/campaign/stop         stop the campaign

Start: python3 stubs/device_server.py --port 8080 --pins 123456,654321
"""
import argparse
import json
import re
import secrets
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

lock = Lock()
pins = set()
devices = {}  # uuid -> {"token", "device_model", "meta", "is_verified", "campaign_seen"}
campaign = None  # {"url_media", "start_at", "end_at", "updated_at", "version"}
campaign_version = 0


def iso(moment):
    return moment.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def now():
    return datetime.now(timezone.utc)


def register(body):
    pin = str(body.get("pin") or "")
    uuid = body.get("device_uuid")
    errors = {}
    if not re.fullmatch(r"\d{6}", pin):
        errors["pin"] = ["The pin must be 6 digits."]
    if not uuid:
        errors["device_uuid"] = ["The device uuid field is required."]
    if errors:
        return 422, {"message": "The given data was invalid.", "errors": errors}
    if pin not in pins:
        return 200, {"status": False, "message": "Invalid PIN"}
    device = devices.setdefault(uuid, {"is_verified": False, "campaign_seen": 0})
    device.update(token=secrets.token_hex(16), device_model=body.get("device_model"), meta=body.get("meta"))
    verified = device["is_verified"]
    return 200, {"status": True, "token": device["token"], "is_verified": verified,
                 "message": "Device verified" if verified else "Device registered, awaiting verification"}


def status(uuid):
    device = devices.get(uuid)
    if device is None:
        return 404, {"status": False, "message": "Device not found"}
    verified = device["is_verified"]
    return 200, {"status": verified, "token": device["token"],
                 "message": "Device verified" if verified else "Device awaiting verification"}


def heartbeat(uuid):
    device = devices.get(uuid)
    if device is None:
        return 404, {"status": False, "message": "Device not found"}
    data = {"is_verified": device["is_verified"], "campaign_status": 0, "is_new_campaign": False,
            "url_media": None, "start_at": None, "end_at": None, "updated_at": None}
    if campaign is not None:
        data.update({k: campaign[k] for k in ("url_media", "start_at", "end_at", "updated_at")})
        data["campaign_status"] = 1
        data["is_new_campaign"] = device["campaign_seen"] != campaign["version"]
        device["campaign_seen"] = campaign["version"]
    message = "Device verified" if device["is_verified"] else "Device awaiting verification"
    return 200, {"status": True, "message": message, "data": data}


def verify(uuid):
    device = devices.get(uuid)
    if device is None:
        return 404, {"status": False, "message": "Device not found"}
    device["is_verified"] = True
    return 200, {"status": True, "message": "Device verified"}


def start_campaign(body):
    global campaign, campaign_version
    if not body.get("url_media"):
        return 422, {"message": "The given data was invalid.", "errors": {"url_media": ["The url media field is required."]}}
    try:
        start = datetime.fromisoformat(body["start_at"]) if body.get("start_at") else now()
        end = datetime.fromisoformat(body["end_at"]) if body.get("end_at") else start + timedelta(days=1)
    except ValueError:
        return 422, {"message": "The given data was invalid.", "errors": {"start_at": ["Dates must be ISO-8601."]}}
    if start.tzinfo is None:
        start = start.replace(tzinfo=timezone.utc)
    if end.tzinfo is None:
        end = end.replace(tzinfo=timezone.utc)
    campaign_version += 1
    campaign = {"url_media": body["url_media"], "start_at": iso(start), "end_at": iso(end),
                "updated_at": iso(now()), "version": campaign_version}
    return 200, {"status": True, "campaign": campaign}


def stop_campaign():
    global campaign
    campaign = None
    return 200, {"status": True, "message": "Campaign stopped"}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = self.path.split("?")[0]
        with lock:
            if m := re.fullmatch(r"/api/device/status/([^/]+)", path):
                return self.answer(*status(m.group(1)))
            if m := re.fullmatch(r"/api/device/heartbeat/([^/]+)", path):
                return self.answer(*heartbeat(m.group(1)))
            if path == "/operator/devices":
                return self.answer(200, {uuid: {k: v for k, v in d.items() if k != "campaign_seen"}
                                         for uuid, d in devices.items()})
        self.answer(404, {"message": "Not found"})

    def do_POST(self):
        path = self.path.split("?")[0]
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.answer(400, {"message": "Body is not JSON"})
        with lock:
            if path == "/api/device/register":
                return self.answer(*register(body))
            if m := re.fullmatch(r"/operator/devices/([^/]+)/verify", path):
                return self.answer(*verify(m.group(1)))
            if path == "/operator/campaign":
                return self.answer(*start_campaign(body))
            if path == "/operator/campaign/stop":
                return self.answer(*stop_campaign())
        self.answer(404, {"message": "Not found"})


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--pins", required=True, help="comma-separated six-digit PINs that the server issues")
    args = parser.parse_args()
    pins.update(p.strip() for p in args.pins.split(",") if p.strip())
    print(f"device server stand-in on http://{args.host}:{args.port}/ accepting PINs {sorted(pins)}")
    ThreadingHTTPServer((args.host, args.port), Handler).serve_forever()

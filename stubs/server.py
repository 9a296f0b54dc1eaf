"""Stand-in for the school-bus server, which can't be had here.

Serves the app's five calls from stubs/data.json (kept in memory; the file is never written):
  GET  /students?mobile=                        the parent's students, routes and school filled in
  GET  /routes?mobile=&gps_user_email=&type=    the school's routes of that type
  POST /students/route  gps_user_email, school_id, student_id, type, route_id, bus_route_id
  POST /fcm/register    mobile, fcm_key, device
  POST /fcm/test        mobile, fcm_key, device (no push is sent: the answer stands for it)
Usage: python3 stubs/server.py [port]   (default 8080, on 127.0.0.1)
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    DATA = json.load(f)
SCHOOLS = {s["_id"]["$oid"]: s for s in DATA["schools"]}
ROUTES = {r["_id"]["$oid"]: r for r in DATA["routes"]}
REGISTERED = {}  # mobile -> (fcm key, device name)
LOCK = threading.Lock()


def route_json(route):
    return {k: v for k, v in route.items() if k not in ("school", "type")}


def student_json(student):
    out = {k: v for k, v in student.items() if k != "parent_mobile"}
    school = SCHOOLS[student["school"]]
    out["school"] = {"_id": school["_id"], "name": school["name"]}
    out["pickupRoute"] = route_json(ROUTES[student["pickupRoute"]])
    out["dropRoute"] = route_json(ROUTES[student["dropRoute"]])
    return out


def answer(error, message):
    return {"error": error, "message": message}


def students(q):
    return [student_json(s) for s in DATA["students"] if s["parent_mobile"] == q.get("mobile")]


def routes(q):
    schools = [i for i, s in SCHOOLS.items() if s["gps_user_email"] == q.get("gps_user_email")]
    return [route_json(r) for r in DATA["routes"] if r["school"] in schools and r["type"] == q.get("type")]


def edit_route(q):
    student = next((s for s in DATA["students"] if s["_id"]["$oid"] == q.get("student_id")
                    and s["school"] == q.get("school_id")), None)
    route = ROUTES.get(q.get("route_id"))
    kind = q.get("type", "").lower()
    if student is None:
        return answer(True, "Unknown student")
    if route is None or route["school"] != student["school"]:
        return answer(True, "Unknown route")
    if route["type"] != kind:
        return answer(True, "Route %s is not a %s route" % (route["name"], kind))
    student[kind + "Route"] = q["route_id"]
    return answer(False, "%s route changed to %s" % (kind.capitalize(), route["name"]))


def fcm_register(q):
    if not students(q):
        return answer(True, "Unknown mobile")
    REGISTERED[q["mobile"]] = (q.get("fcm_key"), q.get("device"))
    return answer(False, "Registered for notifications")


def fcm_test(q):
    key, device = REGISTERED.get(q.get("mobile"), (None, None))
    if key is None or key != q.get("fcm_key"):
        return answer(True, "This device is not registered for notifications")
    return answer(False, "Test notification sent to " + device)


GETS = {"/students": students, "/routes": routes}
POSTS = {"/students/route": edit_route, "/fcm/register": fcm_register, "/fcm/test": fcm_test}


class Handler(BaseHTTPRequestHandler):
    def serve(self, calls, query):
        call = calls.get(urlparse(self.path).path)
        if call is None:
            self.send_error(404)
            return
        with LOCK:
            body = json.dumps(call({k: v[0] for k, v in parse_qs(query).items()})).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.serve(GETS, urlparse(self.path).query)

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        self.serve(POSTS, self.rfile.read(length).decode())


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

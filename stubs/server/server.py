#!/usr/bin/env python3
"""Stand-in for the school's servers (they can't be had here), written from the app's own calls.

It answers the XML endpoint (/mustard, a form field data=<request command="...">) and the campus
endpoint (/mustard.json, form fields with type=...), which the app reaches through the server_url
setting. Every answer is computed from data.json beside this file and the request; accounts made
or changed by a request live in memory until the server stops. Requests come form-encoded,
multipart/form-data or as a JSON body (POST), or as a query (GET). A request with an
"Authorization: Bearer <token>" header whose token no account holds is refused with 401.

    python3 stubs/server/server.py [PORT]    # 0 or none: any free port; the address is printed
"""
import base64
import json
import os
import sys
import xml.etree.ElementTree as ET
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")) as f:
    DATA = json.load(f)


def student(sid):
    return next((s for s in DATA["students"] if s["studentid"] == sid), None)


def account(username=None, phone=None):
    return next((a for a in DATA["accounts"]
                 if username is not None and a["username"] == username
                 or phone is not None and a["phone"] == phone), None)


def xml_reply(ok, fields):
    body = "".join("<%s>%s</%s>" % (k, escape(str(v)), k) for k, v in fields.items()) if ok else escape(fields)
    return '<response result="%s"><data>%s</data></response>' % ("success" if ok else "error", body)


def command(xml):
    """The XML endpoint: login, signup, code, settings and save-photo on the stored accounts."""
    req = ET.fromstring(xml)
    v = {child.tag: (child.text or "") for child in req}
    cmd = req.get("command")
    acc = account(v.get("username", v.get("email")))
    if cmd in ("login", "settings"):
        if acc is None or acc["password"] != v.get("password"):
            return xml_reply(False, "Wrong e-mail or password.")
        return xml_reply(True, {k: acc[k] for k in ("name", "phone", "username")})
    if cmd == "signup":
        if acc is not None:
            return xml_reply(False, "An account with this e-mail already exists.")
        if not v.get("username") or not v.get("password"):
            return xml_reply(False, "Please give an e-mail and a password.")
        acc = {k: v.get(k, "") for k in ("username", "password", "phone", "name", "imei")}
        acc["token"] = "token-%d" % (len(DATA["accounts"]) + 1)
        DATA["accounts"].append(acc)
        return xml_reply(True, {"username": acc["username"]})
    if cmd == "code":
        acc = account(phone=v.get("phone"))
        if acc is None or acc["phone"][-4:] != v.get("smscode"):
            return xml_reply(False, "Wrong code for this phone number.")
        acc["confirmed"] = True
        return xml_reply(True, {"phone": acc["phone"]})
    if cmd == "save-photo":
        if acc is None:
            return xml_reply(False, "Unknown account.")
        acc.setdefault("photos", []).append({"caption": v.get("caption"), "photo": v.get("photo")})
        return xml_reply(True, {"photos": len(acc["photos"])})
    return xml_reply(False, "Unknown command %s." % cmd)


def absolute(base, item, *keys):
    item = dict(item)
    for k in keys:
        if item.get(k, "").startswith("/"):
            item[k] = base + item[k]
    return item


def campus_request(p, base):
    """The campus endpoint: one reply per type, from the data of that campus or those students."""
    kind, campus = p.get("type", ""), p.get("campus", p.get("campus_id", ""))
    ids = [i for i in p.get("studentid", "").split(",") if i]
    s = student(ids[0]) if ids else None
    if kind in ("events", "posts"):
        return [dict(absolute(base, i, "cover"), tenantcode=campus,
                     uploads=[absolute(base, u, "web_url") for u in i.get("uploads", [])])
                for i in DATA[kind] if i["campus"] in (campus, "all")]
    if kind == "chats":
        return [c for c in DATA["chats"] if c["student_id"] in ids]
    if kind == "studentinfo":
        return [{k: x[k] for k in ("studentid", "name", "form", "stream")} for x in map(student, ids) if x]
    if kind == "student":
        if s is None or s["campus"] != campus:
            return {"status": 404, "message": "No student %s at %s." % (p.get("studentid"), campus)}
        if s["password"] != p.get("password"):
            return {"status": 404, "message": "Wrong password for student %s." % s["studentid"]}
        return dict({k: s[k] for k in ("name", "form", "stream", "studentid", "photo")}, status=200)
    if kind == "code":
        if s is None or s["campus"] != campus:
            return {"message": "No student %s at %s." % (p.get("studentid"), campus)}
        return {"message": "The password of %s has been sent to %s." % (s["name"], s["phone"])}
    if s is None:
        return {"status": 404, "message": "Unknown student."}
    if kind == "results":
        key = "%s-%s" % (p.get("term"), p.get("year"))
        term = s["results"].get(key, {"categories": {}, "remarks": []})
        cats = term["categories"]
        if p.get("marks_scope", "exam") == "exam":
            cats = {c: m for c, m in cats.items() if c == DATA["exam_category"]}
        pdf = "%s/report/%s/%s.pdf" % (base, s["studentid"], key) if term["categories"] else ""
        return {"results": cats, "remarks": term["remarks"], "pdf": pdf}
    if kind in ("statement", "library"):
        return s[kind]
    return {"status": 404, "message": "Unknown request type %s." % kind}


def pdf_report(sid, key):
    """A one-page PDF listing the student's marks of that term, or None."""
    s = student(sid)
    term = s and s["results"].get(key)
    if not term:
        return None
    lines = ["%s (%s) - term %s" % (s["name"], sid, key)] + [
        "%s / %s: %s %s" % (c, subj, m["mark"], m["score"])
        for c, subjects in term["categories"].items() for subj, m in subjects.items()]
    text = "BT /F1 11 Tf 40 800 Td 14 TL " + " ".join(
        "(%s) '" % l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") for l in lines) + " ET"
    objs = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R "
            "/Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = "%PDF-1.4\n", []
    for i, o in enumerate(objs):
        offsets.append(len(out))
        out += "%d 0 obj\n%s\nendobj\n" % (i + 1, o)
    xref = len(out)
    out += "xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
    out += "".join("%010d 00000 n \n" % o for o in offsets)
    out += "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)
    return out.encode("latin-1")


class Handler(BaseHTTPRequestHandler):
    def params(self):
        query = urlsplit(self.path).query
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("multipart/form-data"):
            msg = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
            return {part.get_param("name", header="content-disposition"): part.get_content()
                    for part in msg.iter_parts()}
        if ctype.startswith("application/json"):
            return {k: str(v) for k, v in json.loads(body or b"{}").items()}
        return {k: v[0] for k, v in parse_qs(query + "&" + body.decode("utf-8")).items()}

    def answer(self, code, body, ctype):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        path = urlsplit(self.path).path
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Bearer ") and not any(a.get("token") == auth[7:] for a in DATA["accounts"]):
            return self.answer(401, json.dumps({"message": "Unknown token."}), "application/json")
        if path.startswith("/files/") and path[7:] in DATA["files"]:
            f = DATA["files"][path[7:]]
            return self.answer(200, base64.b64decode(f["base64"]) if "base64" in f else f["text"], f["type"])
        if path.startswith("/report/"):
            sid, key = path[8:].rsplit(".", 1)[0].split("/", 1)
            pdf = pdf_report(sid, key)
            return self.answer(200, pdf, "application/pdf") if pdf else self.answer(404, "No report.", "text/plain")
        if path not in ("/mustard", "/mustard.json"):
            return self.answer(404, "Not found.", "text/plain")
        p = self.params()
        if "data" in p:
            return self.answer(200, command(p["data"]), "text/xml; charset=utf-8")
        base = "http://" + self.headers.get("Host", "127.0.0.1")
        return self.answer(200, json.dumps(campus_request(p, base)), "application/json; charset=utf-8")

    do_GET = do_POST = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("stand-in: " + fmt % args + "\n")


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()

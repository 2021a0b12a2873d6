#!/usr/bin/env python3
"""Stand-in for Groq's OpenAI-compatible API, for tries on this machine: no speech recognition or
chat model can be had here. audio/transcriptions answers {"text": the uploaded file's bytes read
as UTF-8, trimmed}, so a try writes its words into the recording file; chat/completions answers
the last user message's content; a missing or empty Bearer key answers 401.
Usage: python3 stubs/groq_stub.py [port]   (default 8787, on 127.0.0.1)"""
import json
import sys
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or not auth[len("Bearer "):].strip():
            return self.reply(401, {"error": {"message": "Invalid API Key"}})
        if self.path.endswith("/audio/transcriptions"):
            head = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n"
            form = BytesParser(policy=policy.default).parsebytes(head + body)
            files = [p for p in form.iter_parts() if p.get_param("name", header="content-disposition") == "file"]
            if not files:
                return self.reply(400, {"error": {"message": "file is required"}})
            return self.reply(200, {"text": files[0].get_payload(decode=True).decode("utf-8", "replace").strip()})
        if self.path.endswith("/chat/completions"):
            users = [m["content"] for m in json.loads(body)["messages"] if m["role"] == "user"]
            message = {"role": "assistant", "content": users[-1] if users else ""}
            return self.reply(200, {"choices": [{"index": 0, "message": message}]})
        self.reply(404, {"error": {"message": "unknown path " + self.path}})

    def reply(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print(f"Groq stand-in on http://127.0.0.1:{port}/openai/v1/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()

#!/usr/bin/env python3
"""Stand-in for the dictionary's package server, which can't be had here.

Builds package 10 (cizu.zip, holding cizu.db made from stubs/cizu.sql) and serves it over HTTP on
127.0.0.1, at the port of the app's package_server_url setting (src/main/res/values/strings.xml).
A Range request gets the rest of the file (206). The body goes out in 1 KB blocks, 50 ms apart,
so that a download's progress can be seen and paused.

    python3 stubs/package_server.py
"""
import http.server
import io
import os
import sqlite3
import tempfile
import time
import urllib.parse
import xml.etree.ElementTree as ET
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
STRINGS = os.path.join(HERE, '..', 'src', 'main', 'res', 'values', 'strings.xml')
BLOCK = 1024


def build_package():
    with open(os.path.join(HERE, 'cizu.sql'), encoding='utf-8') as f:
        sql = f.read()
    with tempfile.TemporaryDirectory() as folder:
        db_path = os.path.join(folder, 'cizu.db')
        db = sqlite3.connect(db_path)
        db.executescript(sql)
        db.close()
        data = io.BytesIO()
        with zipfile.ZipFile(data, 'w') as package:
            package.write(db_path, 'cizu.db')
    return data.getvalue()


PACKAGES = {'/cizu.zip': build_package()}


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        body = PACKAGES.get(self.path)
        if body is None:
            self.send_error(404)
            return
        start = 0
        ranged = self.headers.get('Range')
        if ranged:
            start = int(ranged.split('=', 1)[1].split('-', 1)[0])
            if start >= len(body):
                self.send_error(416)
                return
            self.send_response(206)
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, len(body) - 1, len(body)))
        else:
            self.send_response(200)
        self.send_header('Content-Type', 'application/zip')
        self.send_header('Content-Length', str(len(body) - start))
        self.end_headers()
        for offset in range(start, len(body), BLOCK):
            self.wfile.write(body[offset:offset + BLOCK])
            self.wfile.flush()
            time.sleep(0.05)


def main():
    url = ET.parse(STRINGS).getroot().find("string[@name='package_server_url']").text
    port = urllib.parse.urlparse(url).port
    server = http.server.ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('package server on 127.0.0.1:%d' % port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()

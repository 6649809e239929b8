#!/usr/bin/env python3
"""Stand-in for the master-data server that InitTask (com.evratia.mplanet.sample) talks to.

It is not the real server: a small replacement that computes every answer from the data files
in stubs/data and the request.  Each data row is one version of a location, country or vessel,
with the date it changed; the newest version of a code at a given time is the row as of then.

  GET  /mobile/app.sqlite   an SQLite database with IHANJIN_INFO (the dates in data/info.csv)
                            and MDM_LOCATION, MDM_COUNTRY, MDM_VSL_CNTR as of those dates
  POST /mobile/COMMON.do    f_cmd 11 / 13 / 15: {"list":[{"pagerows":"N"}]}, N being the number of
                            locations / countries / vessels changed after eai_evnt_dt;
                            f_cmd 12 / 14 / 16: {"list":[...]}, those rows numbered start_idx to
                            end_idx (from 1), under the keys InitTask reads

InitTask's URLs name the host m.shipping.example; point the app at this stub with the JDK's
proxy settings, http.proxyHost=localhost and http.proxyPort=<port>, which send the requests for
that host here with the full URL in the request line.

Run: python3 stubs/master_server.py [--port PORT]   (PORT 0 takes a free port; the first line
printed says which)
"""
import argparse
import csv
import json
import os
import sqlite3
import tempfile
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")

# table: (data file, IHANJIN_INFO column, [(column, key InitTask reads)]), the first column the code
TABLES = {
    "MDM_LOCATION": ("location.csv", "LOCATION", [
        ("LOC_CD", "locCd"), ("LOC_NM", "locNm"), ("STE_CD", "steCd"), ("CALL_PORT_FLG", "callPortFlg"),
        ("CONTI_CD", "contiCd"), ("LOC_LAT", "locLat"), ("LOC_LON", "locLon")]),
    "MDM_COUNTRY": ("country.csv", "COUNTRY", [
        ("CNT_CD", "cntCd"), ("CNT_NM", "cntNm"), ("CUST_CONTI_CD", "custContiCd"), ("CURR_CD", "currCd")]),
    "MDM_VSL_CNTR": ("vessel.csv", "VSL_CNTR", [
        ("VSL_CD", "vslCd"), ("VSL_ENG_NM", "vslEngNm"), ("CRR_CD", "crrCd"), ("FDR_DIV_CD", "fdrDivCd")]),
}
# f_cmd: (table, True for the count, False for a page of rows)
COMMANDS = {"11": ("MDM_LOCATION", True), "12": ("MDM_LOCATION", False),
            "13": ("MDM_COUNTRY", True), "14": ("MDM_COUNTRY", False),
            "15": ("MDM_VSL_CNTR", True), "16": ("MDM_VSL_CNTR", False)}


def read_csv(name):
    with open(os.path.join(DATA, name), newline="", encoding="utf-8") as f:
        return list(csv.DictReader(f))


def changed_at(row):
    return datetime.strptime(row["changed"], "%Y-%m-%d")


def newest(table, after=None, until=None):
    """The newest version of each code changed after `after` (exclusive) and until `until`
    (inclusive), ordered by code."""
    file_name, _, columns = TABLES[table]
    code_key = columns[0][1]
    rows = {}
    for row in sorted(read_csv(file_name), key=changed_at):
        when = changed_at(row)
        if (after is None or when > after) and (until is None or when <= until):
            rows[row[code_key]] = row
    return [rows[code] for code in sorted(rows)]


def build_database():
    info = read_csv("info.csv")[0]
    fd, path = tempfile.mkstemp(suffix=".sqlite")
    os.close(fd)
    try:
        db = sqlite3.connect(path)
        db.execute("CREATE TABLE IHANJIN_INFO (COUNTRY TEXT, LOCATION TEXT, VSL_CNTR TEXT)")
        db.execute("INSERT INTO IHANJIN_INFO VALUES (?, ?, ?)", (info["COUNTRY"], info["LOCATION"], info["VSL_CNTR"]))
        for table, (_, info_column, columns) in TABLES.items():
            names = [column for column, _ in columns]
            db.execute("CREATE TABLE %s (%s TEXT PRIMARY KEY, %s)" % (table, names[0], ", ".join(n + " TEXT" for n in names[1:])))
            # Look-ups by name. The index also keeps this file's schema version apart from the one the app's
            # emptied database has (4), so that SQLite reloads the schema when InitTask writes this file over it.
            db.execute("CREATE INDEX %s_NM ON %s (%s)" % (table, table, names[1]))
            until = datetime.strptime(info[info_column], "%Y-%m-%d")
            for row in newest(table, until=until):
                db.execute("INSERT INTO %s VALUES (%s)" % (table, ", ".join("?" * len(names))), [row[key] for _, key in columns])
        db.commit()
        db.close()
        with open(path, "rb") as f:
            return f.read()
    finally:
        os.remove(path)


def common(form):
    table, count_only = COMMANDS[form["f_cmd"]]
    after = datetime.strptime(form["eai_evnt_dt"], "%Y-%m-%d %H:%M:%S")
    rows = newest(table, after=after)
    if count_only:
        return {"list": [{"pagerows": str(len(rows))}]}
    start, end = int(form["start_idx"]), int(form["end_idx"])
    keys = [key for _, key in TABLES[table][2]]
    return {"list": [{key: row[key] for key in keys} for row in rows[start - 1:end]]}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, content_type, body):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        if urlsplit(self.path).path == "/mobile/app.sqlite":
            self.reply(200, "application/octet-stream", build_database())
        else:
            self.reply(404, "text/plain", b"not found")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0"))).decode("utf-8")
        form = {key: values[0] for key, values in parse_qs(body).items()}
        if urlsplit(self.path).path != "/mobile/COMMON.do" or form.get("f_cmd") not in COMMANDS:
            self.reply(404, "text/plain", b"not found")
            return
        try:
            answer = common(form)
        except (KeyError, ValueError) as e:
            self.reply(400, "text/plain", ("bad request: %s" % e).encode("utf-8"))
            return
        self.log_message("f_cmd=%s eai_evnt_dt=%s", form["f_cmd"], form["eai_evnt_dt"])
        self.reply(200, "application/json", json.dumps(answer).encode("utf-8"))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()

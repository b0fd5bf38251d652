#!/bin/bash
# Stops the stand-in for the app's Parse backend that start.sh started: parse-server (by its pid
# file) and the private PostgreSQL cluster. Same settings as start.sh. Idempotent.
set -u
HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
RUN_DIR="${STUBS_RUN_DIR:-$ROOT/target/stubs}"
PG_DIR="${PARSE_PG_DIR:-/tmp/skysafari-parse-pg}"
PID_FILE="$RUN_DIR/parse-server.pid"

if [ -f "$PID_FILE" ]; then
    pid="$(cat "$PID_FILE")"
    if kill "$pid" 2>/dev/null; then
        for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    fi
    rm -f "$PID_FILE"
fi

PG_BIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1 || true)"
if [ -n "$PG_BIN" ] && [ -f "$PG_DIR/data/PG_VERSION" ]; then
    if [ "$(id -u)" = 0 ]; then
        runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$PG_DIR/data" -m fast -w stop >/dev/null 2>&1
    else
        "$PG_BIN/pg_ctl" -D "$PG_DIR/data" -m fast -w stop >/dev/null 2>&1
    fi
fi
exit 0

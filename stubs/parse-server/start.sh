#!/bin/bash
# Starts the stand-in for the app's Parse backend: a private PostgreSQL cluster (data dir under
# /tmp, run as the postgres user when we are root) and parse-server on 127.0.0.1:1337/parse.
# Idempotent: what already runs is left running. Settings (all optional):
#   PARSE_MASTER_KEY   master key (default: a fixed development value, see index.js)
#   PARSE_PG_DIR       PostgreSQL data/socket folder (default /tmp/skysafari-parse-pg)
#   PARSE_PG_PORT      PostgreSQL port on 127.0.0.1 (default 54329)
#   STUBS_RUN_DIR      pid file, logs and mails (default <project>/target/stubs)
#   PARSE_MAIL_DIR     where the mail adapter writes mails (default $STUBS_RUN_DIR/mail)
set -eu
HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
RUN_DIR="${STUBS_RUN_DIR:-$ROOT/target/stubs}"
PG_DIR="${PARSE_PG_DIR:-/tmp/skysafari-parse-pg}"
PG_PORT="${PARSE_PG_PORT:-54329}"
PID_FILE="$RUN_DIR/parse-server.pid"
export PARSE_MAIL_DIR="${PARSE_MAIL_DIR:-$RUN_DIR/mail}"
export PARSE_SERVER_LOGS_FOLDER="$RUN_DIR/parse-logs"
export PARSE_DATABASE_URI="postgres://skysafari:skysafari@127.0.0.1:$PG_PORT/skysafari"
mkdir -p "$RUN_DIR"

# --- PostgreSQL -------------------------------------------------------------------------------
PG_BIN="$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1 || true)"
if [ -z "$PG_BIN" ]; then
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
    PG_BIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"
fi
as_pg() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}
if [ ! -f "$PG_DIR/data/PG_VERSION" ]; then
    mkdir -p "$PG_DIR/data"
    [ "$(id -u)" = 0 ] && chown -R postgres:postgres "$PG_DIR"
    as_pg "$PG_BIN/initdb" -D "$PG_DIR/data" -U postgres --auth=trust -E UTF8 --no-locale >"$PG_DIR/initdb.log"
fi
if ! as_pg "$PG_BIN/pg_ctl" -D "$PG_DIR/data" status >/dev/null 2>&1; then
    as_pg "$PG_BIN/pg_ctl" -D "$PG_DIR/data" -l "$PG_DIR/postgresql.log" -w -t 60 \
        -o "-p $PG_PORT -k $PG_DIR -c listen_addresses=127.0.0.1" start >/dev/null
fi
psql_pg() { "$PG_BIN/psql" -h 127.0.0.1 -p "$PG_PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ -z "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname = 'skysafari'")" ]; then
    psql_pg -c "CREATE ROLE skysafari LOGIN PASSWORD 'skysafari'"
fi
if [ -z "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname = 'skysafari'")" ]; then
    psql_pg -c "CREATE DATABASE skysafari OWNER skysafari"
fi

# --- parse-server -----------------------------------------------------------------------------
health() {
    node -e 'fetch("http://127.0.0.1:" + (process.env.PARSE_PORT || 1337) + "/parse/health")
        .then(r => r.json()).then(j => process.exit(j.status === "ok" ? 0 : 1), () => process.exit(1))'
}
if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null && health; then
    exit 0
fi
if [ ! -d "$HERE/node_modules/parse-server" ]; then
    (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error >/dev/null)
fi
(cd "$RUN_DIR" && exec nohup node "$HERE/index.js" >"$RUN_DIR/parse-server.log" 2>&1) &
echo $! >"$PID_FILE"
for _ in $(seq 1 120); do
    if health && grep -q 'parse-server ready' "$RUN_DIR/parse-server.log"; then
        echo "parse-server: http://127.0.0.1:${PARSE_PORT:-1337}/parse (pid $(cat "$PID_FILE"))"
        exit 0
    fi
    if ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then break; fi
    sleep 0.5
done
echo "parse-server did not start; its log:" >&2
tail -30 "$RUN_DIR/parse-server.log" >&2
exit 1

#!/bin/bash
# Starts or stops the stand-ins for the app's outside servers: the Parse backend
# (parse-server/start.sh: PostgreSQL + parse-server on 127.0.0.1:1337) and the web stand-in
# (web/server.js on 127.0.0.1:80 and :443). "start" also writes target/stubs-jvm.args, the JVM
# options that point the app's HTTP(S) at them, and prints them. Idempotent.
#   usage: stubs/services.sh start|stop
set -eu
HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/.." && pwd)"
export STUBS_RUN_DIR="${STUBS_RUN_DIR:-$ROOT/target/stubs}"
WEB_DIR="$STUBS_RUN_DIR/web"
WEB_PID="$STUBS_RUN_DIR/web-server.pid"
WEB_LOG="$STUBS_RUN_DIR/web-server.log"
ARGS_FILE="$ROOT/target/stubs-jvm.args"

web_running() { [ -f "$WEB_PID" ] && kill -0 "$(cat "$WEB_PID")" 2>/dev/null; }

start_web() {
    web_running && return 0
    mkdir -p "$STUBS_RUN_DIR"
    nohup node "$HERE/web/server.js" >"$WEB_LOG" 2>&1 &
    echo $! >"$WEB_PID"
    for _ in $(seq 1 120); do
        grep -q 'web stand-in ready' "$WEB_LOG" && return 0
        kill -0 "$(cat "$WEB_PID")" 2>/dev/null || break
        sleep 0.5
    done
    echo "web stand-in did not start; its log:" >&2
    tail -30 "$WEB_LOG" >&2
    return 1
}

stop_web() {
    if [ -f "$WEB_PID" ]; then
        pid="$(cat "$WEB_PID")"
        if kill "$pid" 2>/dev/null; then
            for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        fi
        rm -f "$WEB_PID"
    fi
}

case "${1:-}" in
    start)
        "$HERE/parse-server/start.sh"
        start_web
        echo "web stand-in: 127.0.0.1:80, :443 (pid $(cat "$WEB_PID"))"
        echo "-Djdk.net.hosts.file=$WEB_DIR/hosts" \
             "-Djavax.net.ssl.trustStore=$WEB_DIR/truststore.p12" \
             "-Djavax.net.ssl.trustStoreType=PKCS12" \
             "-Djavax.net.ssl.trustStorePassword=changeit" >"$ARGS_FILE"
        echo "JVM options (in $ARGS_FILE):"
        cat "$ARGS_FILE"
        ;;
    stop)
        stop_web
        "$HERE/parse-server/stop.sh"
        ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 2
        ;;
esac

#!/usr/bin/env bash
# Stops what stubs/start-backend.sh started: the Parse server, and PostgreSQL if that script started it.
RUN_DIR="${HMB_RUN_DIR:-/tmp/helpmebuy-backend}"
if [ -f "$RUN_DIR/parse-server.pid" ]; then
  pid="$(cat "$RUN_DIR/parse-server.pid")"
  kill "$pid" 2>/dev/null && for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  rm -f "$RUN_DIR/parse-server.pid"
fi
if [ -f "$RUN_DIR/pg-started-by-us" ]; then
  pg_ctlcluster 15 main stop || true
  rm -f "$RUN_DIR/pg-started-by-us"
fi

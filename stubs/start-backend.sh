#!/usr/bin/env bash
# Starts the app's local backend: PostgreSQL 15 (with PostGIS) and the Parse server in
# stubs/parse-server (Parse API on http://localhost:1337/parse, currency rates on
# http://localhost:1337/currency/yql), then seeds the read-only picker classes when empty.
# Safe to run again: whatever already runs is left as it is. Needs root on Debian 12 and Node 20.19+.
# Stop with stubs/stop-backend.sh. Log and pid file: $HMB_RUN_DIR (default /tmp/helpmebuy-backend).
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
SERVER_DIR="$HERE/parse-server"
RUN_DIR="${HMB_RUN_DIR:-/tmp/helpmebuy-backend}"
PG_VERSION=15
PG_CLUSTER=main
HEALTH_URL="http://localhost:1337/parse/health"
mkdir -p "$RUN_DIR"

log() { echo "start-backend: $*"; }

# 1. Packages.
missing=()
for pkg in postgresql "postgresql-$PG_VERSION-postgis-3" curl; do
  dpkg-query -W -f='${Status}' "$pkg" 2>/dev/null | grep -q 'install ok installed' || missing+=("$pkg")
done
if [ "${#missing[@]}" -gt 0 ]; then
  log "installing ${missing[*]}"
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  apt-get install -y -q "${missing[@]}"
fi
if [ ! -d "$SERVER_DIR/node_modules" ]; then
  log "npm ci in $SERVER_DIR"
  (cd "$SERVER_DIR" && npm ci --no-audit --no-fund)
fi

# 2. PostgreSQL cluster, role, database, PostGIS.
if ! pg_lsclusters -h | awk '{print $1" "$2}' | grep -qx "$PG_VERSION $PG_CLUSTER"; then
  pg_createcluster "$PG_VERSION" "$PG_CLUSTER"
fi
if ! pg_lsclusters -h | awk -v v="$PG_VERSION" -v c="$PG_CLUSTER" '$1==v && $2==c {print $4}' | grep -q online; then
  log "starting PostgreSQL $PG_VERSION/$PG_CLUSTER"
  pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" start
  touch "$RUN_DIR/pg-started-by-us"
fi
psql_pg() { (cd / && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qAt "$@"); }
for _ in $(seq 1 30); do psql_pg -c 'select 1' >/dev/null 2>&1 && break; sleep 1; done
if [ "$(psql_pg -c "select 1 from pg_roles where rolname='helpmebuy'")" != 1 ]; then
  psql_pg -c "create role helpmebuy login password 'helpmebuy'"
fi
if [ "$(psql_pg -c "select 1 from pg_database where datname='helpmebuy'")" != 1 ]; then
  psql_pg -c "create database helpmebuy owner helpmebuy"
fi
psql_pg -d helpmebuy -c "set client_min_messages = warning; create extension if not exists postgis"

# 3. Parse server.
healthy() { curl -fsS "$HEALTH_URL" 2>/dev/null | grep -q '"ok"'; }
if healthy; then
  log "Parse server already answers on $HEALTH_URL"
else
  if [ -f "$RUN_DIR/parse-server.pid" ] && kill -0 "$(cat "$RUN_DIR/parse-server.pid")" 2>/dev/null; then
    log "Parse server (pid $(cat "$RUN_DIR/parse-server.pid")) is running but not healthy yet"
  else
    log "starting Parse server, log: $RUN_DIR/parse-server.log"
    cd "$SERVER_DIR"
    nohup node index.js >>"$RUN_DIR/parse-server.log" 2>&1 </dev/null &
    echo $! >"$RUN_DIR/parse-server.pid"
    cd - >/dev/null
  fi
  for _ in $(seq 1 60); do healthy && break; sleep 1; done
  if ! healthy; then
    log "Parse server did not answer on $HEALTH_URL; last log lines:"
    tail -n 30 "$RUN_DIR/parse-server.log" >&2 || true
    exit 1
  fi
fi

# 4. Seed data.
(cd "$SERVER_DIR" && node seed.js)
log "ready: Parse on http://localhost:1337/parse (app id helpmebuy), currency on http://localhost:1337/currency/yql"

#!/usr/bin/env bash
# Stand-in for the game's server, on this machine only: PostgreSQL with PostGIS and parse-server
# (index.js) on 127.0.0.1, with the Version object seeded.
#   server.sh start       start what is not running, then wait until /parse/health answers
#   server.sh stop-parse  stop parse-server only (the app then finds the server away)
#   server.sh stop        stop both
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
data=${WWM_SERVER_DIR:-/tmp/werewolfmafia-server}
export PGPORT=${PGPORT:-5433}
export PARSE_PORT=${PARSE_PORT:-1337}
export PARSE_MASTER_KEY=${PARSE_MASTER_KEY:-werewolfmafia-master}
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
url=http://127.0.0.1:$PARSE_PORT/parse
pg() { runuser -u postgres -- "$pgbin/$1" "${@:2}"; }

stop_parse() {
  if [ -f "$data/parse.pid" ]; then
    kill "$(cat "$data/parse.pid")" 2>/dev/null || true
    rm -f "$data/parse.pid"
  fi
}

start() {
  mkdir -p "$data"
  chown postgres "$data"
  if [ ! -f "$data/pg/PG_VERSION" ]; then
    pg initdb -D "$data/pg" -A trust -U postgres >/dev/null
  fi
  if ! pg pg_ctl -D "$data/pg" status >/dev/null 2>&1; then
    pg pg_ctl -D "$data/pg" -l "$data/pg.log" -w \
      -o "-p $PGPORT -k $data -c listen_addresses=127.0.0.1" start >/dev/null
  fi
  if ! pg psql -h "$data" -p "$PGPORT" -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='werewolfmafia'" | grep -q 1; then
    pg createdb -h "$data" -p "$PGPORT" -U postgres werewolfmafia
  fi
  pg psql -h "$data" -p "$PGPORT" -U postgres -d werewolfmafia -qc "SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis" >/dev/null
  [ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null)
  if ! curl -sf "$url/health" >/dev/null; then
    (cd "$data" && exec nohup node "$here/index.js" >"$data/parse.log" 2>&1) &
    echo $! >"$data/parse.pid"
    for _ in $(seq 1 120); do
      curl -sf "$url/health" >/dev/null && break
      sleep 0.5
    done
    curl -sf "$url/health" >/dev/null || { cat "$data/parse.log"; exit 1; }
  fi
  # The app's version check reads this object by its id: seeded as the app's own version.
  master=(-H "X-Parse-Application-Id: werewolfmafia" -H "X-Parse-Master-Key: $PARSE_MASTER_KEY" -H "Content-Type: application/json")
  curl -sf -X PUT "${master[@]}" -d '{"current":1.21}' "$url/classes/Version/4OPtoP41Ah" >/dev/null ||
    curl -sf -X POST "${master[@]}" -d '{"objectId":"4OPtoP41Ah","current":1.21}' "$url/classes/Version" >/dev/null
  echo "parse-server is up at $url"
}

case "${1:-start}" in
  start) start ;;
  stop-parse) stop_parse ;;
  stop)
    stop_parse
    pg pg_ctl -D "$data/pg" -m fast stop >/dev/null 2>&1 || true
    ;;
  *) echo "usage: $0 start|stop-parse|stop" >&2; exit 2 ;;
esac

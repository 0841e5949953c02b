#!/usr/bin/env bash
# Installs (Debian's packages) and starts PostgreSQL with prepared transactions enabled, and makes
# the role and database xatest (password xatest) that the tests and the example use. Idempotent; run as root.
set -eu; export DEBIAN_FRONTEND=noninteractive
command -v pg_ctlcluster >/dev/null && ls /etc/postgresql/*/main >/dev/null 2>&1 || {
  apt-get update -qq; apt-get install -y -q --no-install-recommends postgresql; }
PGVER=$(ls /etc/postgresql | sort -V | tail -n1)
[ -d /etc/postgresql/$PGVER/main ] || pg_createcluster "$PGVER" main
CONF=/etc/postgresql/$PGVER/main/conf.d/90-xa.conf
WANT="max_prepared_transactions = 20
listen_addresses = 'localhost'
port = 5432"
if [ ! -f "$CONF" ] || [ "$(cat "$CONF")" != "$WANT" ]; then
  printf '%s\n' "$WANT" > "$CONF"
  if pg_ctlcluster "$PGVER" main status >/dev/null 2>&1; then pg_ctlcluster "$PGVER" main restart; fi
fi
pg_ctlcluster "$PGVER" main status >/dev/null 2>&1 || pg_ctlcluster "$PGVER" main start
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
DO $$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname='xatest') THEN
  CREATE ROLE xatest LOGIN PASSWORD 'xatest'; END IF; END $$;
SELECT 'CREATE DATABASE xatest OWNER xatest'
 WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname='xatest')\gexec
SQL

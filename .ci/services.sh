#!/usr/bin/env bash
# Installs (from Debian's packages, where missing) and starts on loopback the MariaDB and PostgreSQL
# servers that the cache-database tests use, and prints the export lines for their JDBC URLs:
#   eval "$(bash .ci/services.sh)"
# Data lives under /tmp/zalrorio-services; a second call reuses running servers.
set -euo pipefail
base=/tmp/zalrorio-services; mkdir -p $base
log() { echo "$@" >&2; }
need=()
command -v mariadbd >/dev/null || need+=(mariadb-server)
[ -x /usr/lib/postgresql/15/bin/postgres ] || need+=(postgresql-15)
if [ ${#need[@]} -gt 0 ]; then
  log "installing ${need[*]}"
  (apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}") >&2
fi

# MariaDB on 127.0.0.1:13306, database and user "cache"
if ! mariadb -h127.0.0.1 -P13306 -ucache -pcache -e "select 1" cache >/dev/null 2>&1; then
  if [ ! -d $base/mariadb/mysql ]; then
    mkdir -p $base/mariadb
    mariadb-install-db --user=root --datadir=$base/mariadb --auth-root-authentication-method=normal >/dev/null 2>&1
  fi
  (mariadbd --user=root --datadir=$base/mariadb --bind-address=127.0.0.1 --port=13306 \
     --socket=$base/mariadb.sock --pid-file=$base/mariadb.pid --skip-log-bin >$base/mariadb.log 2>&1 &)
  for i in $(seq 60); do mariadb --socket=$base/mariadb.sock -uroot -e "select 1" >/dev/null 2>&1 && break; sleep 1; done
  mariadb --socket=$base/mariadb.sock -uroot -e "DELETE FROM mysql.global_priv WHERE User=''; CREATE DATABASE IF NOT EXISTS cache;
    CREATE USER IF NOT EXISTS 'cache'@'%' IDENTIFIED BY 'cache'; GRANT ALL ON *.* TO 'cache'@'%'; FLUSH PRIVILEGES;"
fi

# PostgreSQL on 127.0.0.1:15432, database and user "cache" (the server refuses to run as root)
pgbin=/usr/lib/postgresql/15/bin
id pgrunner >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin pgrunner
if ! PGPASSWORD=cache psql -h127.0.0.1 -p15432 -Ucache -dcache -c "select 1" >/dev/null 2>&1; then
  if [ ! -f $base/pg/PG_VERSION ]; then
    mkdir -p $base/pg && chown pgrunner $base/pg
    su pgrunner -s /bin/sh -c "$pgbin/initdb -D $base/pg -U postgres --auth=trust" >/dev/null
  fi
  su pgrunner -s /bin/sh -c "$pgbin/pg_ctl -D $base/pg -l $base/pg/server.log -o '-p 15432 -k /tmp -c listen_addresses=127.0.0.1' start" >/dev/null
  for i in $(seq 60); do psql -h127.0.0.1 -p15432 -Upostgres -c "select 1" >/dev/null 2>&1 && break; sleep 1; done
  psql -h127.0.0.1 -p15432 -Upostgres -qc "CREATE USER cache PASSWORD 'cache' SUPERUSER" >/dev/null 2>&1 || true
  psql -h127.0.0.1 -p15432 -Upostgres -qc "CREATE DATABASE cache OWNER cache" >/dev/null 2>&1 || true
fi

echo "export CACHE_MARIADB_URL='jdbc:mariadb://127.0.0.1:13306/cache?user=cache&password=cache&sslMode=disable'"
echo "export CACHE_POSTGRES_URL='jdbc:postgresql://127.0.0.1:15432/cache?user=cache&password=cache'"

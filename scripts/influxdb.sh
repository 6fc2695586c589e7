#!/usr/bin/env bash
# Installs (when missing) and starts a real InfluxDB 1.x on 127.0.0.1:8086 with authentication on,
# its data under .influxdb/ in the project, then makes sure of the admin user and the example data.
set -euo pipefail
cd "$(dirname "$0")/.."
dir="$PWD/.influxdb"
url=http://127.0.0.1:8086
if ! command -v influxd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq influxdb >/dev/null
fi
if ! curl -sf "$url/ping"; then
    mkdir -p "$dir"
    cat > "$dir/influxdb.conf" <<CONF
reporting-disabled = true
bind-address = "127.0.0.1:8088"
[meta]
  dir = "$dir/meta"
[data]
  dir = "$dir/data"
  wal-dir = "$dir/wal"
[monitor]
  store-enabled = false
[http]
  bind-address = "127.0.0.1:8086"
  auth-enabled = true
CONF
    nohup influxd -config "$dir/influxdb.conf" > "$dir/influxd.log" 2>&1 &
    echo $! > "$dir/influxd.pid"
    for _ in $(seq 60); do curl -sf "$url/ping" && break; sleep 1; done
    curl -sf "$url/ping" || { cat "$dir/influxd.log"; exit 1; }
fi
q() { curl -sf -u admin:admin -XPOST "$url/query" --data-urlencode "q=$1" >/dev/null; }
q "CREATE USER admin WITH PASSWORD 'admin' WITH ALL PRIVILEGES"
q "CREATE DATABASE example"
curl -sf -u admin:admin -XPOST "$url/write?db=example&precision=s" --data-binary '
cpu,host=server01 usage=12.5,load=3i,state="ok" 1704096000
cpu,host=server02 usage=47.25,load=9i,state="busy" 1704110400
cpu,host=server01 usage=8.75,load=1i 1704124800'
echo "InfluxDB answers on $url"

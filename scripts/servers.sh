#!/usr/bin/env bash
# Local share servers for the tests and the example, on 127.0.0.1 only (run as root):
# Samba (SMB1 and SMB2/3), rclone's SFTP server, rclone's WebDAV server over http and https.
# All serve the same folder of test files, made here.
#   scripts/servers.sh [start]   install what is missing (apt), start what is not running
#   scripts/servers.sh stop      stop the servers this script started, by their recorded PIDs
# Settings (environment), with their defaults:
#   SERVERS_DIR=/tmp/networkshare-servers  SMB_PORT=4445 SMB_USER=smbtest SMB_PASS=Secret123
#   SFTP_PORT=2022 DAV_PORT=8088 DAVS_PORT=8443 DAV_USER=davuser DAV_PASS=davpass
set -euo pipefail

BASE=${SERVERS_DIR:-/tmp/networkshare-servers}
DATA=$BASE/share
STATE=$BASE/state
SMB_PORT=${SMB_PORT:-4445}
SMB_USER=${SMB_USER:-smbtest}
SMB_PASS=${SMB_PASS:-Secret123}
SFTP_PORT=${SFTP_PORT:-2022}
DAV_PORT=${DAV_PORT:-8088}
DAVS_PORT=${DAVS_PORT:-8443}
DAV_USER=${DAV_USER:-davuser}
DAV_PASS=${DAV_PASS:-davpass}
HOST=127.0.0.1
CONF=$STATE/smb.conf
export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin

log() { echo "[servers] $*"; }
die() { echo "[servers] ERROR: $*" >&2; exit 1; }
alive() { local st; st=$(sed 's/.*) //' "/proc/$1/stat" 2>/dev/null | cut -d' ' -f1) || return 1; [ -n "$st" ] && [ "$st" != Z ]; }
port_open() { (exec 3<>"/dev/tcp/$HOST/$1") 2>/dev/null; }

# pid of server $1 if recorded and still the process this script started, else empty
live_pid() {
  local pid c
  pid=$(cat "$STATE/$1.pid" 2>/dev/null || true)
  [ -n "$pid" ] && alive "$pid" && c=$(tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null) || return 0
  case $c in smbd*" -s $CONF "*|*samba-dcerpcd*"--configfile=$CONF "*|"rclone serve "*) echo "$pid" ;; esac
}

stop_all() {
  local s pid
  # smbd spawns samba-dcerpcd on demand, and it outlives smbd.
  cp "$STATE/run/samba-dcerpcd.pid" "$STATE/samba-dcerpcd.pid" 2>/dev/null || true
  for s in smbd samba-dcerpcd sftp webdav webdavs; do
    pid=$(live_pid "$s")
    if [ -n "$pid" ]; then
      kill "$pid"
      for _ in $(seq 50); do alive "$pid" || break; sleep 0.1; done
      alive "$pid" && kill -9 "$pid"
      log "stopped $s (pid $pid)"
    fi
    rm -f "$STATE/$s.pid"
  done
}

wait_port() { # name port pid
  for _ in $(seq 150); do
    port_open "$2" && return 0
    alive "$3" || { tail -n 20 "$STATE/$1.log" >&2; die "$1 exited during startup"; }
    sleep 0.2
  done
  die "$1 did not open $HOST:$2 (see $STATE/$1.log)"
}

case ${1:-start} in
  stop) stop_all; exit 0 ;;
  start) ;;
  *) die "usage: $0 [start|stop]" ;;
esac
[ "$(id -u)" = 0 ] || die "run as root"

# ---- packages, only where missing ----
need=()
command -v smbd >/dev/null || need+=(samba)
command -v rclone >/dev/null || need+=(rclone)
command -v openssl >/dev/null || need+=(openssl)
command -v perl >/dev/null || need+=(perl-base)
if [ ${#need[@]} -gt 0 ]; then
  log "installing: ${need[*]}"
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends "${need[@]}" >/dev/null
fi
# With systemd the package starts the stock smbd on 0.0.0.0:445.
if [ -d /run/systemd/system ] && systemctl is-active --quiet smbd 2>/dev/null; then
  systemctl stop smbd nmbd 2>/dev/null || true
fi

# ---- the served folder: patterned bytes, a subfolder, a name with a space and Chinese ----
mkdir -p "$DATA/shows" "$STATE"/{private,lock,state,cache,run,ncalrpc,log}
mk() { # path size perl-expression-for-byte-i
  if [ ! -f "$1" ] || [ "$(stat -c %s "$1")" != "$2" ]; then
    perl -e "binmode STDOUT; print join '', map { chr($3) } 0..($2-1)" > "$1"
  fi
  touch -d '2024-01-02 03:04:05 UTC' "$1"
}
mk "$DATA/movie.mp4" 307200 '$_ % 251'          # byte at offset i is i % 251
mk "$DATA/shows/ep1.mkv" 50000 '($_ * 7) % 256'
mk "$DATA/电影 1.mp4" 1900 '65 + $_ % 26'        # A..Z repeating
chmod 755 "$BASE" "$DATA" "$DATA/shows"
chmod 644 "$DATA"/*.mp4 "$DATA/shows/ep1.mkv"

# ---- Samba: one share "media", SMB1 (NT1) allowed for jcifs ----
cat > "$CONF.new" <<EOF
[global]
   workgroup = WORKGROUP
   netbios name = NETSHARETEST
   server role = standalone server
   security = user
   map to guest = never
   interfaces = lo
   bind interfaces only = yes
   smb ports = $SMB_PORT
   disable netbios = yes
   server min protocol = NT1
   passdb backend = tdbsam:$STATE/private/passdb.tdb
   private dir = $STATE/private
   lock directory = $STATE/lock
   state directory = $STATE/state
   cache directory = $STATE/cache
   pid directory = $STATE/run
   ncalrpc dir = $STATE/ncalrpc
   log file = $STATE/log/log.%m
   log level = 1
   load printers = no
   printing = bsd
   printcap name = /dev/null
   disable spoolss = yes

[media]
   path = $DATA
   read only = yes
   guest ok = no
   valid users = $SMB_USER
EOF
if cmp -s "$CONF.new" "$CONF"; then rm "$CONF.new"; else
  mv "$CONF.new" "$CONF"
  pid=$(live_pid smbd); [ -z "$pid" ] || { kill "$pid"; sleep 1; }
fi
testparm -s "$CONF" >/dev/null 2>&1 || die "testparm rejected $CONF"
id -u "$SMB_USER" >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin "$SMB_USER"
printf '%s\n%s\n' "$SMB_PASS" "$SMB_PASS" | smbpasswd -c "$CONF" -s -a "$SMB_USER" >/dev/null
smbpasswd -c "$CONF" -e "$SMB_USER" >/dev/null

if [ -n "$(live_pid smbd)" ]; then log "smbd already running"; else
  port_open "$SMB_PORT" && die "$HOST:$SMB_PORT is in use by another process"
  setsid smbd --foreground --no-process-group -s "$CONF" </dev/null >>"$STATE/smbd.log" 2>&1 &
  echo $! > "$STATE/smbd.pid"
  wait_port smbd "$SMB_PORT" "$!"
fi

# ---- rclone: SFTP, WebDAV over http and https (self-signed) ----
start_rclone() { # name port args...
  local name=$1 port=$2; shift 2
  if [ -n "$(live_pid "$name")" ]; then log "$name already running"; return; fi
  port_open "$port" && die "$HOST:$port is in use by another process"
  nohup rclone serve "$@" "$DATA" --addr "$HOST:$port" --user "$DAV_USER" --pass "$DAV_PASS" \
      --dir-cache-time 0s --config "$STATE/rclone.conf" --cache-dir "$STATE/rclone-cache" \
      >"$STATE/$name.log" 2>&1 </dev/null &
  echo $! > "$STATE/$name.pid"
  wait_port "$name" "$port" "$!"
}
touch "$STATE/rclone.conf"
if [ ! -f "$STATE/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj '/CN=localhost' \
    -addext 'subjectAltName=DNS:localhost,IP:127.0.0.1' \
    -keyout "$STATE/key.pem" -out "$STATE/cert.pem" 2>/dev/null
fi
start_rclone sftp "$SFTP_PORT" sftp
start_rclone webdav "$DAV_PORT" webdav
start_rclone webdavs "$DAVS_PORT" webdav --cert "$STATE/cert.pem" --key "$STATE/key.pem"

log "folder: $DATA"
log "SMB     //$HOST:$SMB_PORT/media  user $SMB_USER / $SMB_PASS (SMB1 and SMB2/3)"
log "SFTP    $HOST:$SFTP_PORT  user $DAV_USER / $DAV_PASS"
log "WebDAV  http://$HOST:$DAV_PORT  https://$HOST:$DAVS_PORT (self-signed)  user $DAV_USER / $DAV_PASS"

#!/usr/bin/env bash
# Builds and runs every test on a clean checkout (as root): installs aapt and Android's framework
# resources when missing, starts the share servers (scripts/servers.sh), then runs Maven's tests.
# The servers keep running for the example; scripts/servers.sh stop ends them.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  apt-get install -y -qq --no-install-recommends aapt android-framework-res >/dev/null
fi
bash scripts/servers.sh
mvn -B -Dkotlin.compiler.daemon=false test "$@"

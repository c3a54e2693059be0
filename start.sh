#!/usr/bin/env bash
# The start: the stand-in servers from stubs/ on 127.0.0.1 and the app in its host, Robolectric.
# Usage: bash start.sh [latitude] [longitude] [google-account]
set -euo pipefail
cd "$(dirname "$0")"
[ -d stubs/firebase/node_modules ] || (cd stubs/firebase && npm ci --no-audit --no-fund)
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dlat="${1:-59.9127}" -Dlon="${2:-10.7461}" -Daccount="${3:-ola.nordmann@gmail.com}"

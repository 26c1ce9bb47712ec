#!/usr/bin/env bash
# Starts the local stand-ins for the outside web servers on 127.0.0.1 (see README.md here).
# Usage: bash stubs/com/norrelia/mytrails/stubs/server/run.sh [port]   (default port 8089)
set -e
D=$(cd "$(dirname "$0")" && pwd)
OUT=$(mktemp -d /tmp/standin.XXXXXX)
javac -nowarn -d "$OUT" "$D"/*.java
exec java -Dmytrails.stub.data="$D" -cp "$OUT" com.norrelia.mytrails.stubs.server.StandInServer "$@"

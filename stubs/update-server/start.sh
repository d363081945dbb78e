#!/usr/bin/env bash
# Stand-in for the update server, which can't be had here. It zips ExamplePack/ (the root folder
# first) under the name in CurrentPackageFile.txt, then serves this folder over HTTP on 127.0.0.1.
# Usage: bash stubs/update-server/start.sh [PORT]   (PORT defaults to 8765)
set -e
cd "$(dirname "$0")"
PORT="${1:-8765}"
PACKAGE="$(tr -d '\r\n' < CurrentPackageFile.txt)"
rm -f "$PACKAGE"
python3 -m zipfile -c "$PACKAGE" ExamplePack/
exec python3 -m http.server --bind 127.0.0.1 "$PORT"

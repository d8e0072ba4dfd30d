#!/usr/bin/env bash
# Builds the sample event's database (package android_data, file database.sqlite) from the
# readable SQL in src/main/data/event_database.sql, with Python's sqlite3 module.
# usage: build/database.sh OUTPUT_FILE
set -euo pipefail
cd "$(dirname "$0")/.."
SQL=src/main/data/event_database.sql
OUT=$1
if [ -f "$OUT" ] && [ "$OUT" -nt "$SQL" ]; then
  exit 0
fi
mkdir -p "$(dirname "$OUT")"
rm -f "$OUT.tmp"
python3 - "$SQL" "$OUT.tmp" <<'PY'
import sqlite3, sys
db = sqlite3.connect(sys.argv[2])
db.executescript(open(sys.argv[1], encoding='utf-8').read())
db.commit()
db.close()
PY
mv "$OUT.tmp" "$OUT"

#!/usr/bin/env bash
# Builds the sample event's database (package android_data, file database.sqlite) from the
# readable SQL in src/main/data: event_database.sql (schema and rows) first, then the other
# *.sql files there in name order, with Python's sqlite3 module.
# usage: build/database.sh OUTPUT_FILE
set -euo pipefail
cd "$(dirname "$0")/.."
SQL=(src/main/data/event_database.sql $(ls src/main/data/*.sql | grep -v '/event_database.sql$' | sort))
OUT=$1
if [ -f "$OUT" ] && [ -z "$(find "${SQL[@]}" -newer "$OUT")" ]; then
  exit 0
fi
mkdir -p "$(dirname "$OUT")"
rm -f "$OUT.tmp"
python3 - "$OUT.tmp" "${SQL[@]}" <<'PY'
import sqlite3, sys
db = sqlite3.connect(sys.argv[1])
for sql in sys.argv[2:]:
    db.executescript(open(sql, encoding='utf-8').read())
db.commit()
db.close()
PY
mv "$OUT.tmp" "$OUT"

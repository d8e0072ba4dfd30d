#!/usr/bin/env bash
# Packs the bundled data that the first launch extracts (run by build/resources.sh):
#   src/main/bundled/android_app_config/      -> <assets>/android_app_config.tar
#   src/main/bundled/android_events_content/  -> <assets>/android_events_content.tar
# Each event's android_data package gets the database built from the SQL of build/database.sh.
set -euo pipefail
ASSETS=$1
SRC=src/main/bundled
STAGE=$(mktemp -d "${TMPDIR:-/tmp}/bundled.XXXXXX")
trap 'rm -rf "$STAGE"' EXIT
mkdir -p "$ASSETS"
cp -r $SRC/android_events_content "$STAGE/"
if [ -f build/database.sh ]; then
  for data in "$STAGE"/android_events_content/*/android_data; do
    bash build/database.sh "$data/database.sqlite"
  done
fi
pack() {  # pack <folder> <tar>: the folder's entries at the archive's top, in a fixed order and time
  tar --format=ustar --sort=name --mtime=@0 --owner=0 --group=0 --numeric-owner \
    -cf "$2.tmp" -C "$1" $(ls -A "$1")
  mv "$2.tmp" "$2"
}
pack $SRC/android_app_config "$ASSETS/android_app_config.tar"
pack "$STAGE/android_events_content" "$ASSETS/android_events_content.tar"

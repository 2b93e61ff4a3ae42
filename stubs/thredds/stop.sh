#!/bin/sh
# Stand-in for remote data servers (tests only): stops the nginx that start.sh started and
# removes its temp folder.
# Usage: stop.sh TEMP   (the folder start.sh printed)
TMP=${1:?usage: stop.sh TEMP}
if [ -s "$TMP/nginx.pid" ]; then
  PID=$(cat "$TMP/nginx.pid")
  kill "$PID"
  i=0
  while kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i+1)); done
fi
case "$TMP" in
  */thredds-standin.*) rm -rf "$TMP" ;;
esac

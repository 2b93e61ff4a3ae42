#!/bin/sh
# Stand-in for remote data servers (tests only, not a real service).
# Starts nginx (Debian's nginx-light) on 127.0.0.1:PORT serving a copy of www/: a THREDDS
# catalog (catalog.xml, more/catalog.xml) whose datasets are the small netCDF files beside
# it, and protected/, which asks for HTTP basic authentication (user viewer, password secret).
# Usage: start.sh PORT       prints the run's temp folder (pid file: TEMP/nginx.pid);
#        stop it with stop.sh TEMP (or kill the pid in TEMP/nginx.pid).
# URLs then: http://127.0.0.1:PORT/catalog.xml, .../data/sst.nc, .../protected/secret.nc,
#            .../protected/catalog.xml
set -e
PORT=${1:?usage: start.sh PORT}
HERE=$(cd "$(dirname "$0")" && pwd)
TMP=$(mktemp -d "${TMPDIR:-/tmp}/thredds-standin.XXXXXX")
# nginx's workers may run as another user: let them read the copy.
chmod 755 "$TMP"
cp -r "$HERE/www" "$TMP/www"
chmod -R a+rX "$TMP/www"
grep -v '^#' "$HERE/htpasswd" > "$TMP/htpasswd"
chmod 644 "$TMP/htpasswd"
sed -e "s#@ROOT@#$TMP/www#g" -e "s#@TMP@#$TMP#g" -e "s#@PORT@#$PORT#g" \
    "$HERE/nginx.conf.in" > "$TMP/nginx.conf"
NGINX=$(command -v nginx || echo /usr/sbin/nginx)
"$NGINX" -p "$TMP" -c "$TMP/nginx.conf" -e "$TMP/error.log"
# nginx returns once it has forked; wait for its pid file.
i=0
while [ ! -s "$TMP/nginx.pid" ] && [ $i -lt 50 ]; do sleep 0.1; i=$((i+1)); done
echo "$TMP"

#!/usr/bin/env bash
# Starts the XWEB stand-in (XwebServer.java) on a free local port and runs MultiGraph in
# IcedTea-Web's javaws against it, as the unit's page did in a browser; stops the stand-in after.
# Usage, after "mvn package": stubs/start.sh [3000|300|500]
set -eu
cd "$(dirname "$0")/.."
model=${1:-3000}
home=$(mktemp -d)
# the jar was signed and trusted on the unit; here a policy grant in a fresh user.home stands in
echo 'grant codeBase "http://127.0.0.1/-" { permission java.security.AllPermission; };' > "$home/.java.policy"
java stubs/XwebServer.java > "$home/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -rf "$home"' EXIT
port=""
while [ -z "$port" ]; do
	sleep 0.2
	kill -0 $server 2>/dev/null || { cat "$home/server.log"; exit 1; }
	port=$(sed -n 's/^XWEB stand-in on port //p' "$home/server.log")
done
query=""
[ "$model" = 3000 ] || query="?Xweb=$model"
ICEDTEA_WEB_SPLASH=false javaws -Xnofork -nosecurity -J-Duser.home="$home" "http://127.0.0.1:$port/multigraph.jnlp$query"

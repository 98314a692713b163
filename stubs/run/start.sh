#!/usr/bin/env bash
# The start command: builds if needed, starts the stand-in server, runs the app from SplashActivity under
# Robolectric and prints each screen as text.  Usage: bash stubs/run/start.sh [steps-file]
set -e
steps=${1:+$(realpath "$1")}
cd "$(dirname "$0")/../.."
if [ ! -f target/.built ] || [ -n "$(find pom.xml src stubs -newer target/.built -type f ! -name '*.steps' | head -1)" ]; then
  mvn -q -B test-compile
  touch target/.built
fi
[ target/cp.txt -nt pom.xml ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
CP=target/test-classes:target/classes:$(cat target/cp.txt)

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
java -cp "$CP" stubserver.BackendServer 0 > target/server.log 2>&1 &
pids+=($!)
for i in $(seq 100); do
  port=$(sed -n 's/^listening on 127.0.0.1:\([0-9]*\)$/\1/p' target/server.log)
  [ -n "$port" ] && break
  kill -0 "${pids[0]}" 2>/dev/null || { cat target/server.log; exit 1; }
  sleep 0.1
done
[ -n "$port" ] || { echo "stand-in server did not start"; exit 1; }
echo "stand-in server on 127.0.0.1:$port (log: target/server.log)"

# XMPP: prosody, its config in stubs/xmpp/.
pids+=($(bash stubs/xmpp/start.sh))
echo "prosody on 127.0.0.1:5222 (log: target/xmpp/prosody.log)"

java -Dfile.encoding=UTF-8 -Dserver=127.0.0.1:$port -Dsteps="$steps" \
  -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "$CP" org.junit.runner.JUnitCore stubrun.RunApp

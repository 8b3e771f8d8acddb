#!/usr/bin/env bash
# Local start: builds if needed, starts the stand-ins of stubs/ (auth service and Auth0, Elasticsearch;
# not the real hosts) in the background, waits for them, then runs the reporting service against them
# (its application.yml points at them), trusting the Elasticsearch stand-in's certificate. Ctrl-C stops
# the service, and the stand-ins with it.
set -euo pipefail
cd "$(dirname "$0")/.."

jars() { ls stubs/target/stubs-*.jar 002_reporting/target/reporting-*.jar example/target/example-*.jar 2>/dev/null | wc -l; }
if [ "$(jars)" -lt 3 ]; then
  echo "building (mvn -B -q package -DskipTests) ..."
  mvn -B -q package -DskipTests
fi

log=stubs/target/stand-ins.log
java -jar stubs/target/stubs-*.jar > "$log" 2>&1 &
stubs=$!
trap 'kill $stubs 2>/dev/null || true' EXIT
until grep -qs "stand-ins up" "$log"; do
  if ! kill -0 $stubs 2>/dev/null; then
    echo "the stand-ins did not start:"; cat "$log"; exit 1
  fi
  sleep 0.5
done
echo "$(grep "stand-ins up" "$log") (log: $log)"

java -Djavax.net.ssl.trustStore=stubs/target/es-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -jar 002_reporting/target/reporting-*.jar

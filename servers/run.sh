#!/bin/bash
# Starts the program as its users run it: builds it, starts the local servers and stand-ins
# (servers/start.sh), then one Jetty on 127.0.0.1:8080 serving the admin at /admin and the API at
# /api. The Jetty JVM trusts the APNs stand-in's certificate (a copy of the JDK's CA certificates
# plus that one).
set -e
cd "$(dirname "$0")/.."
mvn -B -q install -DskipTests
bash servers/start.sh
for i in $(seq 50); do [ -f target/servers/apns/trust.jks ] && break; sleep 0.2; done
export MAVEN_OPTS="$MAVEN_OPTS -Djavax.net.ssl.trustStore=$PWD/target/servers/apns/trust.jks"
exec mvn -B -pl 002_bamboo jetty:run

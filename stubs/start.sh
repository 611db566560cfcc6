#!/bin/sh
# The start: builds the app, then runs it under Robolectric with the device and page stand-in
# (stubs/host/standin/DeviceStart) and the server stand-in. Commands are read from standard input.
cd "$(dirname "$0")/.." || exit 1
mvn -q -B -DskipTests test-compile >&2 || exit 1
exec java -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" \
  -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore=stubs/server/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit -Djdk.net.hosts.file=stubs/server/hosts \
  standin.DeviceStart

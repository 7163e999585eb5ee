#!/bin/bash
# The device stand-in: builds the app if needed, starts the stand-in servers (unless they run) and
# the app under Robolectric, then reads one command a line on standard input (see README).
# Usage: bash stubs/device.sh [.ActivityName]     (servers alone: bash stubs/device.sh --servers)
# BUILD_DIR=... builds elsewhere; STANDIN_JAVA_OPTS adds JVM options (-Dstandin.device=phone2 ...).
set -euo pipefail
cd "$(dirname "$0")/.."
B=${BUILD_DIR:-target}
MVN=(mvn -B -q -ntp -Dbuild.dir="$(realpath -m "$B")")
if [ ! -f "$B/test-classes/standin/DeviceMain.class" ] || [ -n "$(find src stubs pom.xml -newer "$B/test-classes/standin/DeviceMain.class" -type f | head -1)" ]; then
  "${MVN[@]}" test-compile >&2 </dev/null
fi
[ -f "$B/device.cp" ] && [ "$B/device.cp" -nt pom.xml ] || \
  "${MVN[@]}" dependency:build-classpath -Dmdep.outputFile="$(realpath -m "$B")/device.cp" -Dmdep.includeScope=test >&2 </dev/null
MAIN=standin.DeviceMain
[ "${1:-}" = "--servers" ] && { MAIN=standin.Servers; shift; }
exec java ${STANDIN_JAVA_OPTS:-} -Dstandin.data="$(realpath -m "$B")/device-data" -Djdk.net.hosts.file="${STANDIN_HOSTS:-stubs/hosts}" \
  -Djavax.net.ssl.trustStore="$(realpath -m "$B")/standin-tls.p12" -Djavax.net.ssl.trustStorePassword=changeit -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Drobolectric.logging=stderr -cp "$B/test-classes:$B/classes:$(cat "$B/device.cp")" $MAIN "$@"

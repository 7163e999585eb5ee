#!/bin/bash
# The device stand-in: builds the app if needed, starts the stand-in servers (unless they run) and
# the app under Robolectric, then reads one command a line on standard input (see README).
# Usage: bash stubs/device.sh [.ActivityName]     (servers alone: bash stubs/device.sh --servers)
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/test-classes/standin/DeviceMain.class ] || [ -n "$(find src stubs pom.xml -newer target/test-classes/standin/DeviceMain.class -type f | head -1)" ]; then
  mvn -B -q -ntp test-compile >&2 </dev/null
fi
[ -f target/device.cp ] && [ target/device.cp -nt pom.xml ] || \
  mvn -B -q -ntp dependency:build-classpath -Dmdep.outputFile=target/device.cp -Dmdep.includeScope=test >&2 </dev/null
MAIN=standin.DeviceMain
[ "${1:-}" = "--servers" ] && { MAIN=standin.Servers; shift; }
exec java ${STANDIN_JAVA_OPTS:-} -Djdk.net.hosts.file=stubs/hosts -Drobolectric.usePreinstrumentedJars=false \
  -Drobolectric.logging=stderr -cp "target/test-classes:target/classes:$(cat target/device.cp)" $MAIN "$@"

#!/bin/bash
# Builds the app and runs all tests: starts the stand-in servers (stubs/services.sh), runs Maven, stops them.
# Extra arguments go to Maven (e.g. -Dtest=LauncherTest).
set -u
cd "$(dirname "$0")/.."
bash stubs/services.sh start || exit 1
mvn -B --no-transfer-progress test -Dstubs.jvm.args="$(cat target/stubs-jvm.args)" "$@"; rc=$?
bash stubs/services.sh stop
exit $rc

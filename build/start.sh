#!/bin/bash
# Starts the app as a tap on its launcher icon would, under Robolectric, and prints what is on the screen.
set -u
cd "$(dirname "$0")/.."
bash stubs/services.sh start || exit 1
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstubs.jvm.args="$(cat target/stubs-jvm.args)" "$@"; rc=$?
bash stubs/services.sh stop
exit $rc

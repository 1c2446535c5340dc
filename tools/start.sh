#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher (src/test/java/start/AppStart.java), building it if needed.
# Arguments: actions, one each (see the README). Screenshots and a line per screen go to target/start/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/start
rm -f target/start/*.png
printf '%s\n' "$@" > target/start/actions.txt
status=0
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false || status=$?
cat target/start/screens.txt 2>/dev/null || true
[ $status -eq 0 ] || sed -n '/<<< FAIL\|Exception/,+12p' target/surefire-reports/start.AppStart.txt 2>/dev/null | head -30
exit $status

#!/usr/bin/env bash
# Starts the app under Robolectric (see src/start/java/.../StartSession.kt) and follows the steps
# given as its first argument, e.g.:  bash scripts/start.sh "shot 1;click 同意;wait 1000;shot 2"
# Further arguments go to Maven, e.g. -Dstart.vpn.consent=false.
# Pictures land in target/start/ where Robolectric's native graphics load (x86_64).
set -euo pipefail
cd "$(dirname "$0")/.."
session=StartSession
[ "$(uname -m)" = x86_64 ] && session=StartWithPictures
exec mvn -B -q test -Dtest="$session" -Dsurefire.failIfNoSpecifiedTests=false -Dtest.redirect=false \
  -Dstart.home="$PWD/target/start" -Dstart.script="${1:-}" "${@:2}"

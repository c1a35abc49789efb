#!/usr/bin/env bash
# Starts the app: the feed and forum stand-ins on localhost, MainActivity under Robolectric, and a
# screenshot of the first module after the first sync (target/screenshot.png).
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/test.sh -q -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false

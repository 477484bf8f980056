#!/usr/bin/env bash
# Starts the app on its device stand-in (Robolectric), with the backend and terminal stand-ins, and
# keeps it running until stopped (Ctrl-C). The HTTP API answers on port 8189.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
exec mvn -B -q surefire:test -Dtest=PosDeviceStandIn -Dsurefire.failIfNoSpecifiedTests=false \
  -DtrimStackTrace=false -Dgateway.apiKey="${GATEWAY_API_KEY:-test-key}" ${GATEWAY_CONFIG:+-Dgateway.config="$(realpath "$GATEWAY_CONFIG")"}

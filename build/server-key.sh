#!/usr/bin/env bash
# Build step for the backend server stand-in (stubs/host/standin/backend): makes its TLS key,
# target/backend-key.p12, for every host of stubs/data/hosts (SAN=dns:...). The same file is the
# JVM's trust store in the tests (-Djavax.net.ssl.trustStore), so the app's HTTPS calls trust it.
set -euo pipefail
cd "$(dirname "$0")/.."
KEYSTORE=target/backend-key.p12
PASSWORD=stand-in-backend
HOSTS=stubs/data/hosts
if [ -f "$KEYSTORE" ] && [ "$KEYSTORE" -nt "$HOSTS" ]; then
  exit 0
fi
san=$(grep -v '^[[:space:]]*#' "$HOSTS" | awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}')
mkdir -p target
rm -f "$KEYSTORE"
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=backend stand-in" -ext "SAN=$san" \
  -storetype PKCS12 -keystore "$KEYSTORE" -storepass "$PASSWORD" -keypass "$PASSWORD" -noprompt

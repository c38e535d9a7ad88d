#!/usr/bin/env bash
# Run by Maven (generate-sources): for the web APIs' stand-in (stubs/webapi), writes a hosts file
# that maps every host of stubs/webapi/hosts to one loopback address of this checkout's own (so that two
# checkouts' test runs don't meet on one port) and, with keytool, a keystore whose
# certificate names those hosts. pom.xml's surefire argLine hands both to the JVM.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/webapi
mkdir -p "$out"
hosts=$(grep -v '^\s*$' stubs/webapi/hosts)
sum=$(printf '%s' "$PWD" | cksum | cut -d' ' -f1)
address=127.$((sum % 250 + 1)).$((sum / 250 % 250 + 1)).1
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "$address $h"; done; } > "$out/hosts"
if [ ! -f "$out/keystore.p12" ] || [ stubs/webapi/hosts -nt "$out/keystore.p12" ]; then
    rm -f "$out/keystore.p12"
    keytool -genkeypair -alias webapi -keyalg RSA -keysize 2048 -validity 3650 -dname CN=webapi \
        -ext "SAN=$(printf 'dns:%s,' $hosts | sed 's/,$//')" \
        -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
fi

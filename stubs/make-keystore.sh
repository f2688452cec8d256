#!/bin/sh
# Makes the stub server's self-signed HTTPS keystore (PKCS12, password changeit, CN=localhost) at $1,
# with a SAN entry for every host name in stubs/hosts. Use it as -Dstub.keystore and as the test
# JVM's -Djavax.net.ssl.trustStore (with -Djavax.net.ssl.trustStorePassword=changeit).
set -e
out=${1:?usage: make-keystore.sh OUTPUT}
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$(dirname "$0")/hosts")ip:127.0.0.1
rm -f "$out"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
  -keystore "$out" -storepass changeit -keypass changeit -dname CN=localhost -ext "SAN=$san"

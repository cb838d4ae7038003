#!/usr/bin/env bash
# Builds the app and runs its tests: installs the Debian packages they need when missing, starts
# prosody on localhost (scripts/prosody.cfg.lua) with a self-signed certificate that the test JVM
# trusts (pom.xml hands it to that JVM alone, so Maven's own downloads keep the system's
# certificates), registers the test users, runs Maven, and stops prosody. Arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/.."
missing=""
for package in aapt android-framework-res prosody openssl; do
  dpkg -s "$package" >/dev/null 2>&1 || missing="$missing $package"
done
if [ -n "$missing" ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

export XMPP_RUN="$PWD/target/xmpp"
config="$PWD/scripts/prosody.cfg.lua"
rm -rf "$XMPP_RUN" && mkdir -p "$XMPP_RUN/data"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=localhost \
  -addext "subjectAltName=DNS:localhost,DNS:anon.localhost,DNS:conference.localhost" \
  -keyout "$XMPP_RUN/localhost.key" -out "$XMPP_RUN/localhost.crt" 2>/dev/null
keytool -importcert -noprompt -alias prosody -file "$XMPP_RUN/localhost.crt" \
  -keystore "$XMPP_RUN/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
pkill -f /usr/bin/prosody || true
prosody -F --config "$config" >"$XMPP_RUN/prosody.out" 2>&1 &
prosody_pid=$!
trap 'kill $prosody_pid 2>/dev/null || true' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/localhost/5222) 2>/dev/null && break; sleep 0.2; done
for user in alice bob; do
  prosodyctl --config "$config" register "$user" localhost secret
done

mvn -B test -Dmaven.test.redirectTestOutputToFile=true "$@"

#!/usr/bin/env bash
# Makes, once, the self-signed certificate of the stubs server (the WoT stand-in api.worldoftanks.ru and the
# backend headquarters.example):
# <dir>/server.jks for the stubs server, <dir>/trust.jks for the app's JVM.
set -eu
dir=$1
[ -f "$dir/trust.jks" ] && exit 0
mkdir -p "$dir"; rm -f "$dir/server.jks" "$dir/server.crt"
keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.worldoftanks.ru -ext SAN=dns:api.worldoftanks.ru,dns:headquarters.example \
  -keystore "$dir/server.jks" -storepass changeit -keypass changeit
keytool -exportcert -alias server -keystore "$dir/server.jks" -storepass changeit -file "$dir/server.crt"
keytool -importcert -noprompt -alias server -file "$dir/server.crt" -keystore "$dir/trust.jks" -storepass changeit

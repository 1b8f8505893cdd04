#!/usr/bin/env bash
# Makes the SAML engines' key stores in the runtime's configuration area (JKS, passwords changeit):
#   issuer.jks (key pair "ssos") and trust.jks (its certificate).
# Usage: make-keystores.sh dir   (run by the runtime build into target/runtime/configuration/sso).
set -euo pipefail
mkdir -p "$1" && cd "$1"
rm -f issuer.jks trust.jks ssos.cer
keytool -genkeypair -alias ssos -keyalg RSA -keysize 2048 -dname "CN=SAML Issuer,O=Zallador" -validity 3650 \
  -keystore issuer.jks -storetype JKS -storepass changeit -keypass changeit
keytool -exportcert -alias ssos -keystore issuer.jks -storepass changeit -file ssos.cer
keytool -importcert -noprompt -alias ssos -file ssos.cer -keystore trust.jks -storetype JKS -storepass changeit
rm -f ssos.cer

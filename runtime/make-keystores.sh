#!/usr/bin/env bash
# Makes the key stores of the runtime's configuration area (JKS, passwords changeit):
#   sso/issuer.jks (key pair "ssos") and sso/trust.jks (its certificate) of the SAML engines;
#   saml/saml.jks and saml/idp-metadata.xml of the web bundle's SP and IdP (webapp/conf/make-saml.sh),
#   and saml/sp-metadata.xml from the two web SSO configurations by MetadataGenerator (013).
# Usage: make-keystores.sh dir   (run by the runtime build into target/runtime/configuration).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1/sso" && cd "$1"
area=$(pwd)
cd sso
rm -f issuer.jks trust.jks ssos.cer
keytool -genkeypair -alias ssos -keyalg RSA -keysize 2048 -dname "CN=SAML Issuer,O=Zallador" -validity 3650 \
  -keystore issuer.jks -storetype JKS -storepass changeit -keypass changeit
keytool -exportcert -alias ssos -keystore issuer.jks -storepass changeit -file ssos.cer
keytool -importcert -noprompt -alias ssos -file ssos.cer -keystore trust.jks -storetype JKS -storepass changeit
rm -f ssos.cer
bash "$here/../webapp/conf/make-saml.sh" "$area/saml" http://127.0.0.1:8181/websso/idp
for pid in websso websso.blueprint; do
  sed "s|@url:osgi.configuration.area/|file:$area/|" \
    "$area/com.zallador.platform.config.propsloader/com.zallador.security.saml2.$pid.pid.properties" > "$area/saml/$pid.properties"
done
java -cp "$area/../lib/*:$area/../bundles/*" com.zallador.security.saml2.metadata.MetadataGenerator \
  "$area/saml/websso.properties,$area/saml/websso.blueprint.properties" http://127.0.0.1:8181/websso "$area/saml/sp-metadata.xml"
rm "$area/saml/websso.properties" "$area/saml/websso.blueprint.properties"

#!/usr/bin/env bash
# Makes the SAML key store of the webapp's SP and of its example IdP, and the IdP metadata:
#   saml.jks (keys "sp" and "idp", password changeit) and idp-metadata.xml (entity
#   <IdP URL>, single sign-on service <IdP URL>/sso, the "idp" certificate).
# Usage: make-saml.sh [dir [IdP URL]]   (defaults: webapp/target/saml, http://127.0.0.1:8080/idp).
set -euo pipefail
dir=${1:-$(dirname "$0")/../target/saml}
idp=${2:-http://127.0.0.1:8080/idp}
mkdir -p "$dir" && cd "$dir"
rm -f saml.jks
for alias in sp idp; do
  keytool -genkeypair -alias "$alias" -keyalg RSA -keysize 2048 -dname "CN=$alias, O=Zallador" -validity 3650 \
    -storetype JKS -keystore saml.jks -storepass changeit -keypass changeit 2>/dev/null
done
cert=$(keytool -exportcert -rfc -alias idp -keystore saml.jks -storepass changeit 2>/dev/null | grep -v CERTIFICATE | tr -d '\n')
cat > idp-metadata.xml <<XML
<?xml version="1.0" encoding="UTF-8"?>
<md:EntityDescriptor xmlns:md="urn:oasis:names:tc:SAML:2.0:metadata" xmlns:ds="http://www.w3.org/2000/09/xmldsig#" entityID="$idp">
  <md:IDPSSODescriptor protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
    <md:KeyDescriptor use="signing">
      <ds:KeyInfo><ds:X509Data><ds:X509Certificate>$cert</ds:X509Certificate></ds:X509Data></ds:KeyInfo>
    </md:KeyDescriptor>
    <md:NameIDFormat>urn:oasis:names:tc:SAML:2.0:nameid-format:transient</md:NameIDFormat>
    <md:SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="$idp/sso"/>
  </md:IDPSSODescriptor>
</md:EntityDescriptor>
XML
echo "SAML key store and IdP metadata in $(pwd)"

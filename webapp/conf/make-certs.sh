#!/usr/bin/env bash
# Makes the test CA, its CRL and the key stores of the webapp's SSL connector and the stand-ins:
#   ca.pem, crl.pem (mallory revoked), truststore.jks (the CA), server.p12 (127.0.0.1),
#   alice and mallory (signed by the CA) and eve (self-signed) as .pem/.key and .p12 client certificates.
# Usage: make-certs.sh [dir]   (default: webapp/target/certs). Passwords: changeit.
set -euo pipefail
dir=${1:-$(dirname "$0")/../target/certs}
mkdir -p "$dir" && cd "$dir"
rm -rf db && mkdir db && touch db/index.txt && echo 01 > db/crlnumber
cat > ca.cnf <<'CNF'
[ca]
default_ca = test_ca
[test_ca]
database = db/index.txt
crlnumber = db/crlnumber
default_md = sha256
default_crl_days = 3650
CNF
subj() { openssl req -new -newkey rsa:2048 -nodes -keyout "$1.key" -subj "$2" -out "$1.csr" 2>/dev/null; }
sign() { openssl x509 -req -in "$1.csr" -CA ca.pem -CAkey ca.key -CAcreateserial -days 3650 -sha256 -out "$1.pem" ${2:+-extfile <(printf '%s' "$2")} 2>/dev/null; }
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -subj "/O=Zallador/CN=Security Test CA" -days 3650 \
  -addext "keyUsage=critical,keyCertSign,cRLSign" -out ca.pem 2>/dev/null
subj server "/O=Zallador/CN=127.0.0.1" && sign server "subjectAltName=IP:127.0.0.1,DNS:localhost"
subj alice "/O=Zallador/CN=alice" && sign alice
subj mallory "/O=Zallador/CN=mallory" && sign mallory
openssl req -x509 -newkey rsa:2048 -nodes -keyout eve.key -subj "/O=Zallador/CN=eve" -days 3650 -out eve.pem 2>/dev/null
openssl ca -config ca.cnf -cert ca.pem -keyfile ca.key -revoke mallory.pem 2>/dev/null
openssl ca -config ca.cnf -cert ca.pem -keyfile ca.key -gencrl -out crl.pem 2>/dev/null
for c in alice mallory eve; do
  openssl pkcs12 -export -in $c.pem -inkey $c.key -name $c -passout pass:changeit -out $c.p12
done
openssl pkcs12 -export -in server.pem -inkey server.key -certfile ca.pem -name server -passout pass:changeit -out server.p12
rm -f truststore.jks
keytool -importcert -noprompt -alias ca -file ca.pem -keystore truststore.jks -storetype JKS -storepass changeit >/dev/null 2>&1
rm -f ./*.csr
echo "certificates in $(pwd)"

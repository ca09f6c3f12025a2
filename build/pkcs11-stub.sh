#!/usr/bin/env bash
# Builds the PKCS#11 library stand-in (stubs/pkcs11) into the native folder and, once, fills its token
# folder with openssl: the PIN and two key pairs with self-signed certificates (no key material is committed).
set -euo pipefail
native=$1 token=$2
mkdir -p "$native" "$token"
gcc -shared -fPIC -O2 -Wall -o "$native/libtokenpkcs11.so" stubs/pkcs11/pkcs11.c -lcrypto
[ -f "$token/pin" ] && exit 0
for n in 1 2; do
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -keyout "$token/$n.key" -out "$token/$n.crt" \
        -subj "/CN=Ivanov Ivan Ivanovich $n/title=Engineer/O=Demo Organization" 2>/dev/null
done
printf 12345678 > "$token/pin"

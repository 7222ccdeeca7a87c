#!/bin/sh
# Makes the cards that tests and tries use, in folder $1:
# - a SoftHSM2 token "Jana Card" (user PIN 1234) with RSA 2048 keys and certificates: two with
#   nonRepudiation (sign-one, sign-two), one without (auth) and one without a KeyUsage extension
#   (root); its config is $1/softhsm2.conf;
# - store.p12 (password secret) for the stand-in Windows store: certificates issued by
#   "Jana Test Qualified CA" (two signing ones, one expired, one without nonRepudiation, one
#   without a KeyUsage extension), one by "Other Test CA" and one by "Jana Signature Card CA";
# - card.properties: the token's slot ID, the reader named after its slot, and the module.
set -e
dir=$(mkdir -p "$1" && cd "$1" && pwd)
rm -rf "$dir/tokens" "$dir"/*.p12 && mkdir "$dir/tokens"
module=/usr/lib/softhsm/libsofthsm2.so
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
slot=$(softhsm2-util --init-token --free --label "Jana Card" --so-pin 5678 --pin 1234 | sed -n 's/.*reassigned to slot \([0-9]*\).*/\1/p')

keys() { keytool -genkeypair -keystore "$dir/$1" -storetype PKCS12 -storepass secret -keyalg RSA -keysize 2048 -alias "$2" -dname "$3" ${4:+-ext KeyUsage=$4} $5 >/dev/null 2>&1; }
keys card.p12 sign-one "CN=Ana Signer One" digitalSignature,nonRepudiation
keys card.p12 sign-two "CN=Ben Signer Two" nonRepudiation
keys card.p12 auth "CN=Ana Auth" digitalSignature,keyEncipherment
keys card.p12 root "CN=Jana Card Root" ""
printf 'name=MakeCard\nlibrary=%s\nslot=%s\n' "$module" "$slot" > "$dir/token.cfg"
keytool -importkeystore -srckeystore "$dir/card.p12" -srcstoretype PKCS12 -srcstorepass secret \
    -destkeystore NONE -deststoretype PKCS11 -deststorepass 1234 \
    -addprovider SunPKCS11 -providerArg "$dir/token.cfg" >/dev/null 2>&1

keys store.p12 qualified-ca "CN=Jana Test Qualified CA" keyCertSign
keys store.p12 other-ca "CN=Other Test CA" keyCertSign
keys store.p12 card-ca "CN=Jana Signature Card CA" keyCertSign
keys store.p12 store-one "CN=Cid Store One" nonRepudiation "-signer qualified-ca"
keys store.p12 store-two "CN=Dan Store Two" digitalSignature,nonRepudiation "-signer qualified-ca"
keys store.p12 expired "CN=Eva Expired" nonRepudiation "-signer qualified-ca -startdate -2y -validity 30"
keys store.p12 no-repudiation "CN=Fil Authentication" digitalSignature "-signer qualified-ca"
keys store.p12 no-usage "CN=Ivo No Usage" "" "-signer qualified-ca"
keys store.p12 other "CN=Gus Other Issuer" nonRepudiation "-signer other-ca"
keys store.p12 card-one "CN=Hal Card One" nonRepudiation "-signer card-ca"

printf 'slot=%s\nreader=SoftHSM slot ID 0x%x\nmodule=%s\n' "$slot" "$slot" "$module" > "$dir/card.properties"
cat "$dir/card.properties"

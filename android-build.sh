#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the aars that maven-dependency-plugin copied into
# target/aars (classes into target/classes, test-only ones into target/test-classes), makes R for
# the app and every library package with Debian's aapt, the resource apk that Robolectric loads,
# and the stub server's self-signed key store (its first argument is the password).
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar
res=()
pkgs=()
for aar in $t/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$t/test-classes
    [ -e "$t/aars/main/$name.aar" ] && dest=$t/classes
    x=$t/aar/$name
    rm -rf "$x"
    unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ "$dest" = $t/classes ] && [ -s "$x/R.txt" ]; then
        res+=(-S "$x/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
if [ ! -f $t/stub.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
        -ext SAN=dns:api.example,dns:app.example,dns:app-backend.example,dns:server.example,dns:catalog-server.example,dns:localhost \
        -storetype PKCS12 -keystore $t/stub.p12 -storepass "$1" -keypass "$1" 2>/dev/null
fi

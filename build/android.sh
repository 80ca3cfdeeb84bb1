#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aars,
# makes R and target/resources.ap_ with Debian's aapt, and builds the SDK's native stand-in.
# $1: the JDK's home, for the JNI headers.
set -euo pipefail
t=target
rm -rf $t/aar $t/gen
mkdir -p $t/aar $t/gen $t/classes $t/native
res=()
pkgs=()
for a in $(find $t/aars -name '*.aar' | sort); do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# aapt1 refuses a second definition of an enum attr: support-compat defines these three as well.
perl -0pi -e 's#<attr [^>/]*name="(fontProviderFetchStrategy|fontProviderFetchTimeout|fontStyle)"[^>/]*>.*?</attr>#<attr name="$1"/>#gs' \
    $t/aar/core-1.5.0/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o $t/native/libixvazo-sdk.so stubs/ixvazo-sdk/ixvazo-sdk.c

#!/usr/bin/env bash
# Run by pom.xml (generate-sources): unpacks the AARs that Maven copied to target/aar and
# target/aar-test, puts their classes on the main and test class paths, and links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/android/resources.apk,
# with an R class for the app and for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/android" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/android/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res_args=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
unpack() {
    local from=$1 classes=$2 aar dir jar pkg
    for aar in "$from"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$T/aar-unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
        done
        [ "$classes" = "$T/classes" ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 does not know <id name="x"/>; it takes the older <item type="id" .../>.
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
        fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages="$packages:$pkg"
    done
}
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"

cp -r "$CAP/assets/." "$T/android/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/android/assets/"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$T/android/assets" \
    -I "$FRAMEWORK" --extra-packages "$packages" \
    -J "$T/generated-sources/r" -F "$T/android/resources.apk"

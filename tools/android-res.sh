#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the classpath, makes R for the
# app and each library package and the resource apk with Debian's aapt, and tells Robolectric where it is.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

unpack() { # unpack <folder of .aar files> <classes folder>
    for file in "$1"/*.aar; do
        rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
        if [ -f "${file%.aar}/classes.jar" ]; then unzip -qo "${file%.aar}/classes.jar" -d "$2"; fi
    done
}
unpack "$out/aar" "$out/classes"
unpack "$out/aar-test" "$out/test-classes"

res=() packages=()
for aar in "$out"/aar/*/; do
    [ -d "$aar/res" ] && res+=(-S "$aar/res") || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galratix.ColorNo33_dog
PROPS

#!/bin/bash
# Unpacks the support-library AARs, puts their classes on the class paths and makes R and the
# resource APK (target/app.ap_) with Debian's aapt.
set -e
cd "$(dirname "$0")/../target"
res_args=()
packages=()
for aar in aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ "$scope" = test ]; then classes=test-classes; else classes=classes; fi
    mkdir -p "$classes"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || true; fi
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$package" ] && [ -d "$dir/res" ]; then packages+=("$package"); fi
done
mkdir -p generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res_args[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J generated-sources/r -F app.ap_
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/../src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/app.ap_
android_custom_package=com.almedor.raydiamond_tetema
PROPS

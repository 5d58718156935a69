#!/bin/sh
# Unpacks the AAR dependencies copied by Maven, puts their classes on the compile path and runs
# Debian's aapt over the app's and the AARs' resources: R for the app and for each AAR package,
# the resource APK, and the config that points Robolectric at both.
set -e
target=target
aars=$target/aars
gen=$target/generated-sources/r
rm -rf "$aars/unpacked" "$gen"
mkdir -p "$aars/unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
resources=""
packages=""
for aar in "$aars"/*.aar; do
    dir="$aars/unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources="$resources -S $dir/res"
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
# AARs that only the tests use (Robolectric's) give their classes to the test classes.
for aar in "$target"/test-aars/*.aar; do
    if [ ! -f "$aars/$(basename "$aar")" ]; then
        unzip -q -o -p "$aar" classes.jar > "$target/test-aars/classes.jar"
        unzip -q -o "$target/test-aars/classes.jar" -d "$target/test-classes"
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res $resources \
    --extra-packages "${packages#:}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.galrerio.android.dna
CONFIG

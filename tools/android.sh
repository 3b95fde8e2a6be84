#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run from a module's folder by exec-maven-plugin.
#   android.sh aapt <framework-res.apk>  packages AndroidManifest.xml (and res/, if there is one,
#       writing R.java to target/generated-sources/r) into target/resources.ap_, and points
#       Robolectric at both through com/android/tools/test_config.properties.
#   android.sh unpack <aar folder> <classes folder>  puts each AAR's classes.jar and libs/*.jar
#       into the classes folder, since Maven puts no AAR on a class path.
set -euo pipefail

case "$1" in
aapt)
    mkdir -p target
    args=(package -f -M AndroidManifest.xml -I "$2" -F target/resources.ap_)
    if [ -d res ]; then
        mkdir -p target/generated-sources/r
        args+=(-m -J target/generated-sources/r -S res)
    fi
    aapt "${args[@]}"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' AndroidManifest.xml | head -1)
    mkdir -p target/test-classes/com/android/tools
    cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=$package
PROPS
    ;;
unpack)
    mkdir -p "$3"
    work=$(mktemp -d)
    trap 'rm -rf "$work"' EXIT
    for aar in "$2"/*.aar; do
        [ -e "$aar" ] || continue
        rm -rf "$work"/*
        # exit code 11 only says that an AAR has no libs/*.jar (or no classes.jar)
        unzip -q -o "$aar" classes.jar 'libs/*.jar' -d "$work" 2>/dev/null || [ $? -eq 11 ]
        for jar in "$work"/classes.jar "$work"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$3"; fi
        done
    done
    ;;
esac

#!/bin/bash
# Run by Maven (generate-sources) with Capacitor's src/main folder. Unpacks the AARs that Maven
# copied to target/aar: their classes go into target/classes, on the compile and test class paths.
# aapt then compiles the app's resources with Capacitor's and the AARs' into target/resources.apk,
# with the app's and Capacitor's assets, and writes Capacitor's and the libraries' R classes.
set -e
cap=$1 t=$PWD/target res= packages=
mkdir -p $t/classes $t/generated-sources/aapt
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir "$d" && (cd "$d" && jar xf "$aar")
    (cd $t/classes && jar xf "$d/classes.jar")
    if [ -d "$d/res" ]; then
        res="$res -S $d/res"
        # aapt v1 reads ids only as <item type="id" .../>.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$cap/res" $res \
    -A src/main/assets -A "$cap/assets" -F $t/resources.apk -J $t/generated-sources/aapt \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}"

#!/bin/bash
# Run by pom.xml: unpacks the AndroidX and Cordova classes into target/classes, links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/app.apk with their R classes
# (the app's own R is the given R.java), and writes the config that Robolectric reads.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main t=$PWD/target
mkdir -p $t/classes/com/android/tools $t/r $t/assets $t/aar
res=() pkgs=()
for f in $t/deps/*; do
  d=$t/aar/$(basename $f .aar)
  case $f in
    *.jar) unzip -qo $f -d $t/classes ;;
    *.aar) unzip -qo $f -d $d && unzip -qo $d/classes.jar -d $t/classes
      pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
      if [ -d $d/res ]; then
        # aapt 1 takes neither <id name> nor API 31's android:lStar, which core's classes read as android_lStar.
        find $d/res -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g;
          s/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        res+=(-S $d/res)
      fi ;;
  esac
done
cp -r src/main/assets/. $cap/assets/. $t/assets
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" -A $t/assets \
  -J $t/r --custom-package com.getcapacitor.android --extra-packages $(IFS=:; echo "${pkgs[*]}") -F $t/app.apk
printf '%s\n' android_merged_manifest=$PWD/src/main/AndroidManifest.xml android_merged_assets=$t/assets \
  android_resource_apk=$t/app.apk android_custom_package=com.quavonix.android > $t/classes/com/android/tools/test_config.properties

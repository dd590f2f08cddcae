#!/bin/bash
# Unpacks the AAR/apklib libraries, makes R with Debian's aapt and writes the
# resource table that Robolectric reads. Run by Maven in generate-sources.
set -e
cd "$(dirname "$0")/.."
T="${1:-$PWD/target}"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/unpacked $T/classes $T/test-libs $T/generated-sources/r $T/generated-sources/abs/com/actionbarsherlock
for f in $T/libs/*.apklib $T/libs/*.aar; do
  n=$(basename "${f%.*}")
  d=$T/unpacked/$n
  if [ ! -d "$d" ]; then mkdir -p "$d" && unzip -q -o "$f" -d "$d"; fi
done
# viewpagerindicator 2.4.1 narrows a method that SDK 35's LinearLayout declares protected
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
  $T/unpacked/library/src/com/viewpagerindicator/IcsLinearLayout.java
# AAR classes go where javac and the tests find them
for n in osmdroid-android fab; do unzip -q -o $T/unpacked/$n/classes.jar -d $T/classes; done
cp $T/unpacked/monitor/classes.jar $T/test-libs/monitor.jar
echo 'package com.actionbarsherlock; public final class BuildConfig { public static final boolean DEBUG = false; }' \
  > $T/generated-sources/abs/com/actionbarsherlock/BuildConfig.java
LIBS="actionbarsherlock android-numberpicker library osmdroid-android fab"
RES=""; PKGS=""
for n in $LIBS; do
  [ -d $T/unpacked/$n/res ] && RES="$RES -S $T/unpacked/$n/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/unpacked/$n/AndroidManifest.xml | head -1)
  PKGS="$PKGS:$p"
done
PKGS="org.raltalor.collect.android$PKGS"
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.belvaren.demo
P

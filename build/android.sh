#!/bin/bash
# Unpacks the AAR libraries into the class output and makes R (app and library packages) and the
# resource apk that Robolectric reads, with Debian's aapt. $1: the edition's package (manifest package).
set -e
PKG=${1:-com.norvelin.skysafari6pro}
T=target; mkdir -p $T/classes $T/generated-sources/r
S=(); P=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && { unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  --rename-manifest-package $PKG \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.norvelin.skysafari \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/app.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.norvelin.skysafari
P
sed "s/package=\"[^\"]*\"/package=\"$PKG\"/" src/main/AndroidManifest.xml > $T/AndroidManifest.xml

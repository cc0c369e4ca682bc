#!/bin/bash
# Unpacks the AAR libraries, then makes R.java for the app and each library, and the resource APK that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
S=(-S src/main/res)
P=()
mkdir -p $T/classes $T/generated-sources/r
for a in $T/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -q -o "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $T/libs -x 'META-INF/*' || [ $? = 11 ]; fi
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/libs -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p $T/classes && cp -r $T/libs/. $T/classes/
for a in $T/aar-test/*.aar; do [ -f "$a" ] || continue; unzip -p "$a" classes.jar > $T/t.jar; unzip -q -o $T/t.jar -d $T/test-classes -x 'META-INF/*'; done
X=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk ${X:+--extra-packages $X} -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pelvedor.swiftrydedriver
P

#!/bin/sh
# Run by mvn (generate-sources) after maven-dependency-plugin copied every AAR to target/aar.
# Unpacks each AAR and puts its classes.jar content into target/classes (so it is on the compile
# and test classpath); compiles the app's and the libraries' resources with aapt into
# target/resources.ap_ plus R.java for the app and for each library that has resources
# (target/generated-sources/r); writes the com/android/tools/test_config.properties that
# points Robolectric at the manifest and the resource APK.
set -e
cd "$(dirname "$0")/target"
T=$(pwd) S= P=
rm -rf generated-sources/r && mkdir -p classes generated-sources/r test-classes/com/android/tools
for a in aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_ --extra-packages "${P#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$(dirname "$T")/src/main/AndroidManifest.xml" "$T/resources.ap_" \
  > test-classes/com/android/tools/test_config.properties

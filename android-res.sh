#!/bin/sh
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies copied every AAR
# to target/aar/: AAR classes.jar -> target/classes (so javac and surefire see them);
# aapt -> R.java (app + every library package) and target/resources.ap_; Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
B=$PWD; T=$B/target
x() { mkdir -p "$2" && (cd "$2" && jar xf "$1"); }
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
RES="-S src/main/res"; LIBS=""
for a in "$T"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; x "$a" "$d"
  [ -f "$d/classes.jar" ] && x "$d/classes.jar" "$T/classes"
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  LIBS="$LIBS${LIBS:+:}$(pkg "$d/AndroidManifest.xml")"
done
ASSETS=""; [ -d src/main/assets ] && ASSETS="-A src/main/assets"
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m -0 wav --auto-add-overlay -M src/main/AndroidManifest.xml $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" ${LIBS:+--extra-packages "$LIBS"}
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=$(pkg src/main/AndroidManifest.xml)
P

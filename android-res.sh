#!/usr/bin/env bash
# Android part of the Maven build; Maven runs it in generate-sources, after copying the AARs
# to target/aar/{main,test}/. It:
#  - unpacks each AAR and puts its classes.jar (+ libs/*.jar) into target/classes or target/test-classes
#  - runs aapt over the app's and all libraries' res/ and writes
#      target/classes/**/R.class  for the app and every library with resources (one set of ids)
#      target/resources.ap_       compiled resource table + binary manifest (Robolectric loads it)
#      target/test-classes/com/android/tools/test_config.properties  (points Robolectric at both)
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk   # API 29; android:* ids are stable across APIs
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
T=$PWD/target MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $MANIFEST | head -1)
RES=(-S src/main/res) PKGS=()
for scope in main test; do
  [ $scope = main ] && out=$T/classes || out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    d=${aar%.aar}; rm -rf "$d"
    unzip -qqo "$aar" classes.jar 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: some names absent
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -d "$out"
    done
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
# aapt v1 fixes: it has no <id name=".."/> shorthand (aapt2 only), and framework-res.apk is API 29,
# so drop uses of newer framework attributes (android:lStar is API 31, from androidx.core)
grep -rlE '<id name=|android:lStar' "$T"/aar --include='*.xml' | xargs -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g'

# No manifest merger: add the <activity> elements of test AARs (ui-test-manifest's ComponentActivity,
# used by createComposeRule) to a copy of the app manifest; aapt and Robolectric use that copy.
ACTS=$(awk '/<activity([ \t>]|$)/{on=1;open=1} on{print} on&&open&&/>/{open=0; if(/\/>/)on=0} on&&/<\/activity>/{on=0}' \
  "$T"/aar/test/*/AndroidManifest.xml)
ACTS="$ACTS" awk '/<\/application>/{print ENVIRON["ACTS"]} {print}' $MANIFEST > "$T/AndroidManifest.xml"

rm -rf "$T/r-gen" && mkdir -p "$T/r-gen" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
  -M "$T/AndroidManifest.xml" "${RES[@]}" -I "$FW" -F "$T/resources.ap_" -J "$T/r-gen" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd:)"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r-gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS

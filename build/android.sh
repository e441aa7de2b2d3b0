#!/usr/bin/env bash
# The Android part of the Maven build: puts the AARs' classes on the class paths, links the app's,
# Capacitor's and the AARs' resources with Debian's aapt, and tells Robolectric where they are.
# Usage: build/android.sh <Capacitor's src/main>; run by Maven in its initialize phase.
set -euo pipefail
cap=$1
cd "$(dirname "$0")/.."
# Capacitor's Android library comes from the npm registry, pinned in package.json.
[ -d "$cap" ] || npm ci --no-audit --no-fund
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=() pkgs=()
for a in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  # Test-only AARs (androidx.test's, which Robolectric brings) go to the test classes.
  case $(basename "$a") in monitor-*|espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ]; then
    # aapt 1 refuses <id name="x"/>; <item type="id" name="x"/> says the same.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/res" "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.getcapacitor.android
PROPS

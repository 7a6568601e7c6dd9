#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin does for an app:
# puts each AAR's classes on the class path (test-only AARs on the test class path),
# and compiles the app's, Capacitor's and the libraries' resources with Debian's aapt
# into one resource package, with the R classes of every package as sources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # aar, destination
  local tmp="$target/aar/tmp"
  rm -rf "$tmp" && mkdir -p "$tmp" "$2"
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2" > /dev/null 2>&1
  done
  rm -rf "$tmp"
}

res_dirs=(-S src/main/res -S "$cap/res")
packages=(com.getcapacitor.android)
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -f "$target/aar/main/$name.aar" ]; then
    unpack_classes "$aar" "$target/test-classes"
    continue
  fi
  unpack_classes "$aar" "$target/classes"
  lib="$target/aar/res/$name"
  rm -rf "$lib" && mkdir -p "$lib"
  unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$lib" 2>/dev/null || true
  [ -n "$(find "$lib/res" -type f 2>/dev/null | head -1)" ] || continue
  # aapt (API 29) knows no android:lStar and rejects the <id> tag.
  find "$lib/res" -name '*.xml' -exec sed -i \
    -e '/<attr name="android:lStar"/d' \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res_dirs+=(-S "$lib/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
done

assets="$target/merged-assets"
rm -rf "$assets" && mkdir -p "$assets" "$target/generated-sources/r"
cp -r "$cap/assets/." "$assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets/"

# framework-res (API 29) knows no foreground service type newer than 29; Robolectric reads
# src/main/AndroidManifest.xml itself, so aapt gets a copy without them.
mkdir -p "$target/aapt"
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay \
  -M "$target/aapt/AndroidManifest.xml" "${res_dirs[@]}" -A "$assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

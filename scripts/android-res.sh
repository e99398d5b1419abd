#!/bin/bash
# Unpacks the AAR dependencies that Maven copied to target/aars (classes into target/classes, test-only
# ones into target/test-classes) and compiles src/main/res with theirs through Debian's aapt into
# target/kkcamera.ap_, with R.java for the library packages; the app's own R.java is checked in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  dest=$T/test-classes; [ -f "$T/aars/main/$name.aar" ] && dest=$T/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
  [ -f "$T/aars/main/$name.aar" ] || continue
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.fragment ]; then pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -F "$T/kkcamera.ap_" -J "$T/generated-sources/r" -m --custom-package "${pkgs[0]}" --extra-packages "$extra"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/kkcamera.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"

#!/bin/bash
# Makes R (and target/app.ap_ for Robolectric) with Debian's aapt v1 from the app's res and the AARs' res;
# unzips the AARs' classes onto the class path. Run by maven-antrun in generate-sources.
# Usage: aapt.sh <project basedir> <project build dir> <framework-res.apk>
set -euo pipefail
base=$1; out=$2; fw=$3
res_args=(); pkgs=()
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
for f in "$out"/aars/*.aar; do
  d=${f%.aar}
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 rejects the <id name="x"/> short form: rewrite to <item type="id">
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    # framework-res (API 29) has no android:lStar (core 1.7+): declare it as an own attribute of the same R name
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res_args+=(-S "$d/res")
  fi
  pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
done
for f in "$out"/test-aars/*.aar; do   # test-scope AARs: classes only
  [ -f "$f" ] || continue
  unzip -p "$f" classes.jar > "$out/test-aars/tmp-classes.jar"
  unzip -qo "$out/test-aars/tmp-classes.jar" -d "$out/test-classes"
  rm "$out/test-aars/tmp-classes.jar"
done
# framework-res (API 29) has no foregroundServiceType "microphone" (API 30): aapt gets a copy without it
mkdir -p "$out/aapt-manifest"
sed 's/foregroundServiceType="location|microphone"/foregroundServiceType="location"/' \
  "$base/src/main/AndroidManifest.xml" > "$out/aapt-manifest/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$out/aapt-manifest/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$fw" -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/app.ap_"

#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars (main) and target/test-aars (tests): its
# classes go beside the app's own, its res/ into the aapt run. Debian's aapt then makes R (the
# app's and every AAR's package) and the resource APK, and Robolectric finds them through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target
res=(-S src/main/res)
packages=()
unpack() { # AAR, folder for its classes
  local dir="${1%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" "$2"
  (cd "$dir" && jar xf "$1")
  if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
}
for aar in "$out"/aars/*.aar; do
  unpack "$aar" "$out/classes"
  dir="${aar%.aar}"
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in "$out"/test-aars/*.aar; do unpack "$aar" "$out/test-classes"; done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.nornenix
PROPS

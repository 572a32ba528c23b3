#!/usr/bin/env bash
# Does what the Android Gradle plugin would do for this Maven build: unpacks the androidx AARs
# that Maven resolved (their classes onto the class path, their res/ into the link), links every
# resource with Debian's aapt into R.java and a resources .ap_, and writes the
# test_config.properties through which Robolectric reads them.
# Usage: android-resources.sh <project dir> <target dir>
set -euo pipefail
project=$1
target=$2
capacitor=$project/node_modules/@capacitor/android/capacitor/src/main
[ -d "$capacitor" ] || (cd "$project" && npm ci --no-audit --no-fund)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r" "$target/merged-assets"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/generated-sources/r" "$target/merged-assets"

res_args=(-S "$project/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  # Main AARs go with the app's classes; the test-only ones (androidx.test) with the tests'.
  classes_dir=$target/classes
  [ -e "$target/aar/main/$name.aar" ] || classes_dir=$target/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$classes_dir"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages=$packages:$package
  if [ -d "$dir/res" ]; then
    # aapt 10 does not take <id name="x"/> in values.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
done

cp -r "$capacitor/assets/." "$target/merged-assets/"
[ -d "$project/src/main/assets" ] && cp -r "$project/src/main/assets/." "$target/merged-assets/"

aapt package -m -f --auto-add-overlay \
  -M "$project/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$target/merged-assets" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/merged-assets
android_custom_package=com.brinero.app
PROPS

#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt: R.java for the app and each AAR's package,
# the resource apk that Robolectric loads, and the AARs' classes in target/classes.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
out=target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes/com/android/tools

res=(-S src/main/res)
packages=()
for file in target/aars/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d target/classes -x 'META-INF/*'
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
# test-only AARs (Robolectric's) give their classes to the tests alone
for file in target/test-aars/*.aar; do
  if [ ! -f "target/aars/${file##*/}" ]; then
    unzip -p "$file" classes.jar > target/test.jar
    unzip -qo target/test.jar -d target/test-classes -x 'META-INF/*'
  fi
done

aapt package -f -m --auto-add-overlay -J "$out" -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F target/app.apk

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$top/target/app.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.dalmero.parentupp.app
EOF

#!/bin/bash
# Unpacks the AndroidX and Google AARs that Maven copied to target/aar (classes onto the class path,
# res/ for aapt), then links the app's res/ with them into R.java and target/resources.ap_, and tells
# Robolectric where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES_ARGS=()
PKGS=()
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1 || true
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1 || true; done
  if [ -f "$T/aar/main/$name.aar" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 cannot read <id name="x"/>
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's|<id name="([^"]+)"\s*/>|<item name="\1" type="id"/>|g' {} +
    RES_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I $FRAMEWORK --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_
ABS=$(pwd)
case "$T" in /*) TABS=$T ;; *) TABS=$ABS/$T ;; esac
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$TABS/resources.ap_
android_merged_manifest=$ABS/src/main/AndroidManifest.xml
android_custom_package=com.belrazo.eztalk
PROPS

#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs, puts the unpacked AARs' classes on the class path, makes R for the app and
# every AAR's package with Debian's aapt, the resource APK and test_config.properties that Robolectric reads,
# and compiles the schemas of package `model` with protoc.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
t=$base/target
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r" "$t/generated-sources/proto"
res=(-S "$base/src/main/res")
pkgs=com.xk.span.zutuan
for file in "$t"/aar/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -q -o "$file" -d "$aar"
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$t/classes" && jar xf "$jar" && rm -rf META-INF)
  done
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -J "$t/generated-sources/r" -F "$t/resources.ap_"
rm -rf "$t/generated-sources/r/org/yx"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.xk.span.zutuan
PROPS
shopt -s nullglob
protos=("$base"/src/main/proto/*.proto)
if [ ${#protos[@]} -gt 0 ]; then
  protoc -I "$base/src/main/proto" --java_out="$t/generated-sources/proto" "${protos[@]}"
fi

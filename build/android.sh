#!/usr/bin/env bash
# The Android part of the build, run by Maven at generate-sources after the AARs are copied to
# target/aars: unpacks each AAR's classes onto the class path (target/classes) and its resources,
# compiles the app's resources with them into R and target/resources.apk (Debian's aapt), turns the
# AIDL interfaces into Java (Debian's aidl), and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r" "$t/generated-sources/aidl"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/generated-sources/aidl" "$t/test-classes/com/android/tools"

res=()
packages=()
for aar in $(find "$t/aars" -name '*.aar' | sort); do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.apk"

for f in $(find src/main/aidl -name '*.aidl'); do
  aidl --lang=java -Isrc/main/aidl -o"$t/generated-sources/aidl" "$f"
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.prileren.mapupdater
EOF

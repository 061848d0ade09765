#!/usr/bin/env bash
# Puts the AARs' classes on the class path and builds R plus the resource apk with Debian's aapt.
# Main AARs go into target/classes, test-only AARs into target/test-classes (both come first on
# their class paths). Run by Maven at generate-sources, after dependency:copy-dependencies.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r && mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
res=() pkgs=()
for aar in $T/aars/all/*.aar; do
  name=$(basename "$aar" .aar); x=$T/aar-x/$name
  mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
  if [ -e "$T/aars/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 takes neither <id name=".."/> nor android:lStar.
    find "$x/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#android:lStar#android_lStar#g' {} +
    sed -i -E 's#<attr name="android_lStar"\s*/>#<attr format="float" name="android_lStar"/>#' "$x"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I $FW -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
# The app's own R.java lives in src/main/java; public.xml keeps its ids equal to aapt's.
rm -f $T/generated-sources/r/com/talvevex/n5cam/R.java
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.talvevex.n5cam
P

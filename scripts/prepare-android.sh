#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: puts the AARs' classes on the class paths,
# links the resources with Debian's aapt (R for the app and the libraries, and the resource
# package Robolectric reads), compiles the AIDL interfaces, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar/x $T/aar/res $T/generated-sources/r $T/generated-sources/aidl $T/assets

pkgs=()
resdirs=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x=$T/aar/x/$name
  if [ ! -d "$x" ]; then
    mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
    dest=$T/test-classes
    [ -f "$T/aar/main/$name.aar" ] && dest=$T/classes
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$x/res" ]; then
      # Debian's aapt (v1, API 29) reads neither <id name=.../> nor API 31's android:lStar.
      cp -r "$x/res" "$T/aar/res/$name"
      find "$T/aar/res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  fi
  [ -d "$T/aar/res/$name" ] && resdirs+=(-S "$T/aar/res/$name")
  if [ -s "$x/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -I "$FW" \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_ > $T/aapt.log 2>&1 \
  || { cat $T/aapt.log; exit 1; }

# Give the dropped android:lStar styleable entry the index of core's own lStar.
grep -rl 'ColorStateListItem_lStar' $T/generated-sources/r | while read -r f; do
  grep -q 'ColorStateListItem_android_lStar' "$f" || sed -i -E \
    's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' "$f"
done

aidl --lang=java -Isrc/main/aidl -o $T/generated-sources/aidl $(find src/main/aidl -name '*.aidl')

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.telnebex.mobile
CFG

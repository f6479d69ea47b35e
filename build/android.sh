#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AARs (copied to target/aars by
# maven-dependency-plugin) on the class path and builds R classes and resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") x=$t/aar/$(basename "$aar" .aar)
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi; done
  if [ -d "$x/res" ]; then
    # aapt v1 knows neither <id name=.../> nor android:lStar (API 31).
    find "$x/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"( *)\/>/<item type="id" name="\1"\/>/g; /<(item|attr) name="android:lStar"/d; s/ android:lStar="[^"]*"//g' {} +
    res+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=store.tastyplay.receiptbox
PROPS

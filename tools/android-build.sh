#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): puts the classes of the Android libraries' AARs on
# the class paths, makes the R classes with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() pkgs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
    [ "$scope" = main ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    if [ -d "$d/res" ]; then
      # aapt v1 knows neither aapt2's <id name="x"/> nor android:lStar (framework-res is API 29).
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' -e 's# android:lStar="[^"]*"##g' {} +
      find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' {} +
      res_args+=(-S "$d/res")
    fi
  done
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

# The app's own R.java stays in src/main/java; aapt's copy must hold the same ids.
gen=$T/generated-sources/r/com/dalrono/coinvalue/R.java
for id in 0x7f070072 0x7f0c001c 0x7f0d010f 0x7f0f0000; do grep -q "$id" "$gen" || { echo "R id $id moved" >&2; exit 1; }; done
rm "$gen"

# Libraries read R.styleable.ColorStateListItem_android_lStar: give it the index of the app-side lStar.
for r in $(grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r"); do
  idx=$(sed -n 's/.*int ColorStateListItem_lStar\s*=\s*\([0-9]*\);.*/\1/p' "$r" | head -n1)
  grep -q 'ColorStateListItem_android_lStar' "$r" || \
    sed -i "0,/int ColorStateListItem_lStar/s//int ColorStateListItem_android_lStar = $idx;\n    public static final int ColorStateListItem_lStar/" "$r"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dalrono.coinvalue
PROPS

#!/usr/bin/env bash
# Unpacks the AAR dependencies (their classes go to one folder for javac and the tests), then runs
# Debian's aapt once over src/main/res and the AARs' res/ to make R, the resource apk and the
# test_config.properties that Robolectric reads. Called by the pom in generate-sources.
set -euo pipefail
base=$1; target=$2
out=$target/aar; gen=$target/generated-sources/r
rm -rf "$out" "$gen"; mkdir -p "$out/classes" "$gen"
res=(); pkgs=()
IFS=: read -ra list < "$target/aars.txt" || true
for aar in "${list[@]}"; do
  [[ $aar == *.aar ]] || continue
  dir=$out/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  # aapt 1 and the API 29 framework-res.apk reject some of the AARs' resources: rewrite the copies.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
  res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res[@]}" "${assets[@]}" --custom-package so.plotline.insights \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=so.plotline.insights
PROPS

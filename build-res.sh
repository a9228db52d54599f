#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar
# (their classes into target/classes, the test ones into target/test-classes), links the app's
# and the libraries' resources with aapt into target/android/res.apk, writes the libraries'
# R classes, and tells Robolectric where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/generated-sources/aapt"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/android" "$t/generated-sources/aapt"

res=()
packages=()
for kind in main test; do
  out=$t/classes
  [ $kind = test ] && out=$t/test-classes
  for aar in "$t/aar/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    x=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$x"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ $kind = main ] || continue
    if [ -d "$x/res" ]; then
      # aapt v1 does not know <id name="x"/>.
      find "$x/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$x/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
    if [ -s "$x/R.txt" ] && [ "$package" != androidx.fragment ]; then packages+=("$package"); fi
  done
done

extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  -J "$t/generated-sources/aapt" --custom-package "${packages[0]}" ${extra:+--extra-packages "$extra"} \
  -F "$t/android/res.apk"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$t/android/res.apk" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"

#!/usr/bin/env bash
# Run by the build (pom.xml): unpacks each AAR that Maven copied to target/aar, puts its classes on the
# class path (target/classes) and has Debian's aapt build the resource package from the app's manifest
# and res/ plus every AAR's res/, with the R classes of the library packages.
set -euo pipefail
target=$1
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-unpacked"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    # aapt1 rejects <id name="x"/> in values: the same id as an item.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/companion.ap_" \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java keeps this package's ids (pinned by res/values/public.xml).
rm "$target/generated-sources/r/com/seldavex/companion/R.java"

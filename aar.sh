#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on the class path (target/classes) and runs aapt over the app's and the AARs'
# resources, making R.java for every package (target/gen) and target/resources.ap_ for Robolectric
# (with src/main/assets, where the Compose resources live).
set -e
base="$(cd "$(dirname "$0")" && pwd)"; t="$base/target"
res=(-S "$base/src/main/res"); pkgs=""
cd "$t/aar"
for a in *.aar; do
  d="${a%.aar}"
  [ -d "$d" ] || { mkdir "$d"; (cd "$d" && unzip -qo "../$a"); }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    # Debian's aapt is the old aapt: it wants <item type="id"> and knows no API 31 attributes.
    # framework-res is API 29: drop resource folders for API 30 and up.
    rm -rf "$d"/res/*-v3[0-9]
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$t/aar/$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
mkdir -p "$t/gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}:co.galnoren.terminal.core:co.galnoren.terminal.h2h" \
  -J "$t/gen" -F "$t/resources.ap_"

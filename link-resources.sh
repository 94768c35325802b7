#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks each AAR that copy-dependencies put in target/aars,
# puts its classes in target/classes and links its res with the app's into R.java and resources.ap_.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$a")
  if [ -f "$d/classes.jar" ]; then (cd "$t/classes" && jar xf "$d/classes.jar"); fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # Debian's aapt does not know the <id name="..."/> tag.
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
# Debian's aapt (API 29) knows no camera or microphone service type; Robolectric reads the full manifest.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml >"$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"

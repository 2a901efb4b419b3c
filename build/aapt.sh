#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and
# makes R (the app's and every library's) with Debian's aapt.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
for kind in main test; do
  out=$target/classes; [ $kind = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$target"/aar-files/$kind/*.aar; do
    [ -e "$aar" ] || continue
    [ $kind = test ] && [ -e "$target/aar-files/main/$(basename "$aar")" ] && continue
    dir=$target/aars/$kind/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # an empty jar (support-v4's) makes unzip exit 11
        [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; }
      done
    fi
    if [ $kind = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # androidx resources repeat the support library's under the same names (with
      # clashing attribute formats): the support ones stand for both, only R is made.
      case $(basename "$dir") in androidx.*) ;; *) res+=(-S "$dir/res") ;; esac
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
gen=$target/generated-sources/aapt
apk=$target/resources.ap_
stamp=$target/aapt.stamp
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res[@]}" -A src/main/assets --extra-packages "$extra" -J "$gen" -F "$apk"
# the manifest's own permission makes aapt write the app's Manifest class, which the sources hold
rm -f "$gen/com/elretro/ap7/Manifest.java"
touch "$stamp"

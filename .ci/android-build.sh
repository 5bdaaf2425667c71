#!/usr/bin/env bash
# Build step the Android Gradle plugin would do, for Maven: unpack the AARs that
# maven-dependency-plugin copied, put their classes on the class path and run
# aapt over the app's and the libraries' resources (R.java and resources.ap_).
# Usage: android-build.sh <folder of the .aar files> <target folder>
set -eu
aars=$1; target=$2; base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$aars/test-classes" "$target/generated-sources/r"
res=(-S "$base/src/main/res"); pkgs=()
for f in "$aars"/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || { mkdir -p "$d"; unzip -q -o "$f" -d "$d"; }
  case $(basename "$d") in androidx.*) dest=$aars/test-classes ;; *) dest=$target/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x 'META-INF/*'
  done
  if [ "$dest" = "$target/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"

#!/usr/bin/env bash
# generate-sources step: unpacks the AAR dependencies' classes, then runs Debian's aapt over the
# app's and the AARs' resources (R.java + target/app.ap_).
set -euo pipefail
framework=$1
out=target; gen=$out/generated-sources/r; aars=$out/aar-x
rm -rf "$gen" "$aars"; mkdir -p "$gen" "$aars" "$out/classes" "$out/test-classes"
res_args=(); packages=()
unpack() { # $1 aar dir, $2 classes dir, $3 "res" to link the AARs' resources
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" != "$out/aar" ] && [ -e "$out/aar/$(basename "$aar")" ] && continue
    d=$aars/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    if [ "${3:-}" = res ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res_args+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$out/aar" "$out/classes" res
unpack "$out/aar-test" "$out/test-classes"
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$gen" ${extra:+--extra-packages "$extra"} -F "$out/app.ap_"

#!/usr/bin/env bash
# Run by the build: unpacks the AARs that copy-dependencies put in <target>/aar. Their classes go
# on the class path (androidx.test's on the test class path); Debian's aapt links their resources
# into the R classes (compiled with the tests) and the resource apk that Robolectric loads.
set -euo pipefail
t=$1
res=() packages=()
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-test-sources/r"
for aar in "$t"/aar/*.aar; do
  d=$t/aars/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  case $aar in */androidx.test*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-test-sources/r" -F "$t/resources.apk"

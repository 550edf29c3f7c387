#!/usr/bin/env bash
# Android resources for a Maven build without the Android SDK.
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin:build-classpath wrote
#   target/aar-main.txt  the main (compile+runtime) AAR files, in Maven's class path order
#   target/aar-test.txt  the test-only AAR files (androidx.test:monitor etc., brought by Robolectric)
# It
#  1. unzips each AAR into target/aar/<artifactId>-<version>/ and its classes.jar (+ libs/*.jar)
#     into target/classes (test-only AARs: target/test-classes), since Maven puts no AAR on a class path;
#  2. runs aapt (aapt1, Debian package aapt) over src/main/res + every AAR's res/, writing R.java for
#     the app package and for every library package that has resources (target/generated-sources/r)
#     and the binary resource table target/aapt/resources.ap_ that Robolectric loads
#     (named by src/test/resources-filtered/com/android/tools/test_config.properties).
# Usage: aapt.sh <project basedir> <path of the JDK's jar tool>
set -euo pipefail
BASE=${1:?basedir}
JAR=${2:?path to the jar tool}
T="$BASE/target"
FW=/usr/share/android-framework-res/framework-res.apk
AP="$T/aapt/resources.ap_"
GEN="$T/generated-sources/r"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

extract() { # $1 = zip file, $2 = destination dir (unzip is faster; the JDK's jar tool is the fallback)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi
}

unpack() { # $1 = .aar file, $2 = class output dir; prints the dir the AAR was unpacked to
  local aar=$1 v a d j
  v=$(basename "$(dirname "$aar")"); a=$(basename "$(dirname "$(dirname "$aar")")")
  d="$T/aar/$a-$v"
  if [ ! -f "$d/.unpacked" ] || [ "$aar" -nt "$d/.unpacked" ]; then
    rm -rf "$d"
    extract "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then extract "$j" "$2"; fi
    done
    rm -f "$2/META-INF/MANIFEST.MF"
    touch "$d/.unpacked"
  fi
  echo "$d"
}

[ -f "$T/aar-main.txt" ] || { echo "$T/aar-main.txt missing: run through mvn (maven-dependency-plugin:build-classpath writes it)" >&2; exit 1; }
S_ARGS=(-S "$BASE/src/main/res")
PKGS=()
AARS=()
LIB_ASSETS=()
IFS=':' read -r -a AARS < "$T/aar-main.txt" || true
for aar in "${AARS[@]}"; do
  [ -n "$aar" ] || continue
  d=$(unpack "$aar" "$T/classes")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S_ARGS+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then LIB_ASSETS+=("$d/assets"); fi
  # an R class is generated for each library that declares resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    p=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    if [ -n "$p" ]; then PKGS+=("$p"); fi
  fi
done
TEST_AARS=()
if [ -f "$T/aar-test.txt" ]; then IFS=':' read -r -a TEST_AARS < "$T/aar-test.txt" || true; fi
for aar in "${TEST_AARS[@]}"; do
  if [ -n "$aar" ]; then unpack "$aar" "$T/test-classes" >/dev/null; fi
done

# skip aapt when its outputs are newer than the app's resources, manifest and the AAR list
if [ -f "$AP" ] && [ -d "$GEN" ] && [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$T/aar-main.txt" $( [ -d "$BASE/src/main/assets" ] && echo "$BASE/src/main/assets" ) -newer "$AP" -print -quit)" ]; then
  echo "aapt: resources up to date"
  exit 0
fi

rm -rf "$GEN"; mkdir -p "$GEN" "$T/aapt"
PKGS+=(com.melvarex.fcframework)  # the app's ad framework imports its own R class
EXTRA=$(IFS=:; echo "${PKGS[*]}")
A_ARGS=()
if [ -d "$BASE/src/main/assets" ]; then A_ARGS=(-A "$BASE/src/main/assets"); fi
for a in "${LIB_ASSETS[@]}"; do A_ARGS+=(-A "$a"); done
CMD=(aapt package -f -m --auto-add-overlay --no-version-vectors
  -M "$BASE/src/main/AndroidManifest.xml"
  -I "$FW"
  "${S_ARGS[@]}"
  "${A_ARGS[@]}"
  --extra-packages "$EXTRA"
  -J "$GEN"
  -F "$AP")
printf '%q ' "${CMD[@]}" > "$T/aapt/aapt-command.txt"; echo >> "$T/aapt/aapt-command.txt"
if ! "${CMD[@]}"; then
  rm -f "$AP"
  echo "aapt failed; command: $(cat "$T/aapt/aapt-command.txt")" >&2
  exit 1
fi
echo "aapt: wrote $AP and R.java for ${#PKGS[@]} library packages"

#!/bin/bash
# Developer aid: compiles every source (src/main/java, stubs/java, R from the
# current src/main/res) into a scratch folder and prints javac's errors, so that
# work in progress can be checked without touching target/. Needs one earlier
# `mvn -q generate-sources` (for target/lib-classes). Args: optional grep filter.
set -uo pipefail
cd "$(dirname "$0")/.."
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
ALL=$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
res_args=(); pk=()
for d in target/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
mkdir -p "$tmp/r" "$tmp/out"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pk[*]}")" -J "$tmp/r" 2>&1 | head -50
rm -f "$tmp/r/com/obberex/bscmobilehealth/Manifest.java"
find src/main/java stubs/java "$tmp/r" -name '*.java' ! -name '*.2.java' > "$tmp/files" 2>/dev/null
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -d "$tmp/out" -cp "$ALL:target/lib-classes" @"$tmp/files" > "$tmp/log" 2>&1
if [ $# -gt 0 ]; then grep -E "$1" "$tmp/log" -A3 ; else cat "$tmp/log"; fi
echo "errors: $(grep -c ': error:' "$tmp/log")"

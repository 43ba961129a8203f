#!/usr/bin/env bash
# Generates R.java (app + every AAR package) and a resources apk (with assets) using Debian's aapt,
# and writes Robolectric's build-system config (com/android/tools/test_config.properties).
# Usage: build/aapt.sh <project basedir>
set -euo pipefail
shopt -s nullglob
BASE=$(cd "$1" && pwd)
T="$BASE/target"
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

unz() { # unz <archive> <destdir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}
# 1. unpack each AAR into target/aars/<groupId>.<artifactId>, its classes (and libs/*.jar) into target/classes;
#    test-scope AARs (androidx.test:monitor, espresso-idling-resource) only into target/test-classes
rm -rf "$T/aars" "$T/test-aars"
for f in "$T"/aar-files/main/*.aar; do
  d="$T/aars/$(basename "$f" .aar)"
  unz "$f" "$d"
  if [ -f "$d/classes.jar" ]; then unz "$d/classes.jar" "$T/classes"; fi
  for j in "$d"/libs/*.jar; do unz "$j" "$T/classes"; done
done
for f in "$T"/aar-files/test/*.aar; do
  d="$T/test-aars/$(basename "$f" .aar)"
  unz "$f" "$d"
  if [ -f "$d/classes.jar" ]; then unz "$d/classes.jar" "$T/test-classes"; fi
done

# 2. aapt: app res first (highest priority), then each AAR's res
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for d in "$T"/aars/*/; do
  d=${d%/}
  m="$d/AndroidManifest.xml"
  [ -f "$m" ] || continue
  pkg=$(tr '\n' ' ' < "$m" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN="$T/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
APK="$T/dbzcharacters-resources.apk"
rm -f "$APK"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${RES_ARGS[@]}" \
  -A "$BASE/src/main/assets" \
  -J "$GEN" \
  --extra-packages "$EXTRA" \
  -F "$APK"
CFG="$T/test-classes/com/android/tools"
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=free.dragonball.goku.manga.dbzcharacters
PROPS
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, apk $(stat -c %s "$APK") bytes"

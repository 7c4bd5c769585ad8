#!/bin/sh
# Android resource/AAR preparation for a plain-Maven build (no Android SDK, no Gradle).
#  1. explodes each AAR copied by maven-dependency-plugin to <build>/aar/*.aar into
#     <build>/aar-exploded/<name>/ and unpacks its classes.jar into <classes-dir>
#  2. runs Debian's aapt: R.java for the app and every library package, plus a resource apk (.ap_)
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
# usage: android-res.sh <basedir> <builddir> <classes-dir> <test-classes-dir> <jar-tool> <framework-res.apk>
set -eu
BASE=$1; OUT=$2; CLS=$3; TCLS=$4; JAR=$5; FW=$6
GEN="$OUT/generated-sources/r"
EXPL="$OUT/aar-exploded"
APK="$OUT/resources.ap_"
XFW="$OUT/fw-extra"
rm -rf "$EXPL" "$GEN" "$XFW"
mkdir -p "$EXPL" "$GEN" "$CLS" "$TCLS/com/android/tools" "$XFW/res/values"

manifest_package() { tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p'; }

# Debian's framework-res.apk is API 29; androidx.core >= 1.7 declares android:lStar (API 31).
# Build a tiny extra "android" package that defines it with its real id (android.R.attr.lStar).
cat > "$XFW/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$XFW/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$XFW/AndroidManifest.xml" -S "$XFW/res" -F "$XFW/fw-extra.apk"

set -- package -f -m --auto-add-overlay \
  -M "$BASE/AndroidManifest.xml" -I "$FW" -I "$XFW/fw-extra.apk" \
  -J "$GEN" -F "$APK" -S "$BASE/res"
PKGS=""
for aar in "$OUT"/aar/*.aar; do
  [ -e "$aar" ] || continue
  d="$EXPL/$(basename "$aar" .aar)"
  mkdir -p "$d"
  (cd "$d" && "$JAR" xf "$aar")
  if [ -f "$d/classes.jar" ]; then
    (cd "$CLS" && "$JAR" xf "$d/classes.jar")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) does not know the aapt2-era <id name="x"/> tag
    for f in "$d"/res/values*/*.xml; do
      [ -f "$f" ] && sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
    done
    set -- "$@" -S "$d/res"
    PKGS="${PKGS:+$PKGS:}$(manifest_package "$d/AndroidManifest.xml")"
  fi
done
rm -f "$CLS/META-INF/MANIFEST.MF"
if [ -n "$PKGS" ]; then set -- "$@" --extra-packages "$PKGS"; fi
if [ -d "$BASE/assets" ]; then set -- "$@" -A "$BASE/assets"; fi
echo "aapt $*"
# aapt warns once per lookup about the sparse extra package; keep its other output
aapt "$@" > "$OUT/aapt.log" 2>&1 || { grep -v 'ResourceType W' "$OUT/aapt.log" >&2; exit 1; }
grep -v 'ResourceType W' "$OUT/aapt.log" || true

cat > "$TCLS/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$APK
android_merged_manifest=$BASE/AndroidManifest.xml
android_merged_assets=$BASE/assets
android_custom_package=$(manifest_package "$BASE/AndroidManifest.xml")
PROPS

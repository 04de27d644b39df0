#!/bin/sh
# Makes R (app and libraries) and the resource package Robolectric reads: the app's res plus the
# res of each AAR in target/aar, so the libraries' own R classes (androidx.core.R ...) exist too.
# Debian's aapt is version 1: it wants <item type="id"> for <id>, and its framework-res has no
# android:lStar (API 31), so both are rewritten in the copies. appcompat's res is left out: its
# themes need newer framework attributes still, and the app's activities are plain Activity.
set -e
T=${1:-target}
S=""; P=""
for f in "$T"/aar/*.aar; do
  n=$(basename "$f" .aar)
  case $n in appcompat-*) continue ;; esac
  unzip -Z1 "$f" | grep -q '^res/.' || continue
  rm -rf "$T/aar-res/$n"; mkdir -p "$T/aar-res/$n"
  unzip -qo "$f" 'res/*' AndroidManifest.xml -d "$T/aar-res/$n"
  find "$T/aar-res/$n/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' {} +
  S="$S -S $T/aar-res/$n/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-res/$n/AndroidManifest.xml" | head -1)"
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk \
  ${P:+--extra-packages ${P#:}} -F "$T/app.ap_"

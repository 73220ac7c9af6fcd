#!/usr/bin/env bash
# Enlaza los recursos con el aapt de Debian y deja las clases de los AAR en target/classes
# (Maven no pone en el class path las clases de un AAR). Lo llama Maven en generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/assets $T/generated-sources/r
mkdir -p $T/aar-x $T/assets $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res)
paquetes=""
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -x 'META-INF/*' -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/*' -d $T/classes; done
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec \
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && paquetes="${paquetes:+$paquetes:}$p"
done
cp -r $CAP/assets/. $T/assets/
cp -r src/main/assets/. $T/assets/
# La R de la app es la del primer commit (src/main/java): aapt solo genera las de las bibliotecas.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW "${res[@]}" \
  -A $T/assets --custom-package com.getcapacitor.android --extra-packages "$paquetes" \
  -J $T/generated-sources/r -F $T/resources.ap_
B=$(pwd)/$T
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$B/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$B/assets
android_custom_package=com.talbevan.alejandra
P

#!/usr/bin/env bash
# Build step run by Maven (generate-resources): opens the AARs for the class path, packs
# src/main/res with Debian's aapt for Robolectric, and makes the stub server's certificate and APK.
set -euo pipefail
T=target FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/gen $T/stub $T/test-classes/com/android/tools
RES=() PKGS=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  unzip -o -q "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -o -q "$d/classes.jar" -x META-INF/MANIFEST.MF -d $T/classes
  PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    RES+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -I $FW \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $T/resources.ap_ -J $T/gen
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/stub/sin-assets
android_custom_package=cl.prisaza.controltickets.cartolacapturetest
P
mkdir -p $T/stub/sin-assets $T/stub/apk/assets
# The stub server's TLS certificate, for every host name in stubs/hosts, and a trust store for it.
if [ ! -f $T/stub/servidor.p12 ]; then
  keytool -genkeypair -keystore $T/stub/servidor.p12 -storepass stubstub -alias servidor -keyalg EC \
    -dname CN=portal.example -validity 3650 \
    -ext san=dns:portal.example,dns:portalflota.example,dns:tickets.example,dns:qa.tickets.example
  keytool -exportcert -keystore $T/stub/servidor.p12 -storepass stubstub -alias servidor -file $T/stub/servidor.cer
  keytool -importcert -noprompt -keystore $T/stub/confianza.p12 -storepass stubstub -alias servidor -file $T/stub/servidor.cer
fi
# The update that the stub server offers: the production package at a higher versionCode.
cat > $T/stub/apk/AndroidManifest.xml <<M
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="cl.prisaza.controltickets"
    android:versionCode="$1" android:versionName="1.8.$1"><application/></manifest>
M
head -c 120000 /dev/zero > $T/stub/apk/assets/relleno.bin
aapt package -f -0 bin -M $T/stub/apk/AndroidManifest.xml -A $T/stub/apk/assets -I $FW -F $T/stub/control-tickets.apk

#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes where javac/surefire
# see them, runs Debian's aapt once over app + Capacitor + AAR resources, writes Robolectric's config.
# Usage: aar.sh BASEDIR   (expects BASEDIR/target/aar/*.aar and BASEDIR/target/aar-test/*.aar)
set -euo pipefail
B=$1; T=$B/target; X=$T/aar-x
rm -rf "$X" "$T/generated-sources/aapt"; mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
RES=(); PKGS=(); ASSETS=()
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n
  [ -d "$d" ] && continue            # already unpacked via main list
  unzip -q -o "$aar" -d "$d"
  dest=$T/classes; [[ $aar == */aar-test/* ]] && dest=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  [[ $aar == */aar-test/* ]] && continue
  # aapt v1 does not know aapt2's <id name=".."/> shorthand
  [ -d "$d/res" ] && grep -rl '<id name=' "$d/res" | xargs -r sed -i 's#<id name=#<item type="id" name=#g' || true
  # API-29 aapt has no android:lStar (API 31): a local attr keeps the field name ColorStateListItem_android_lStar
  [ -d "$d/res" ] && grep -rl 'android:lStar' "$d/res" | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' || true
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  [ -d "$d/assets" ] && ASSETS+=(-A "$d/assets")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # an R class for every library whose R.txt is non-empty, but never androidx.viewpager (checked in)
  [ -s "$d/R.txt" ] && [ "$pkg" != androidx.viewpager ] && PKGS+=("$pkg")
done
PKGS+=(com.getcapacitor.android)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" -S "$B/node_modules/@capacitor/android/capacitor/src/main/res" "${RES[@]}" \
  -A "$B/src/main/assets" -A "$B/node_modules/@capacitor/android/capacitor/src/main/assets" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$EXTRA" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
rm -f "$T/generated-sources/aapt/app/nuova/R.java"      # checked in, keeps its ids
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.nuova
P
# Certificat auto-signé de la doublure de l'API des réponses (stubs/), et la confiance des runs
C=$T/doublures
if [ ! -f "$C/confiance.p12" ]; then
  mkdir -p "$C"; K=(-storetype PKCS12 -storepass nuova-doublure -noprompt)
  keytool -genkeypair -alias api -keyalg RSA -validity 3650 -dname CN=nuova.example -ext SAN=dns:nuova.example -keystore "$C/api.p12" "${K[@]}"
  keytool -exportcert -alias api -keystore "$C/api.p12" -file "$C/api.cer" "${K[@]}"
  keytool -importcert -alias api -file "$C/api.cer" -keystore "$C/confiance.p12" "${K[@]}"
fi

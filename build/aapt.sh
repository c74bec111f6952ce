#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs, puts their classes on the class path, links the app's and the
# libraries' resources with Debian's aapt (R with final ids and the resource apk Robolectric reads),
# and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p "$T"; T=$(cd "$T" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/generated-res $T/generated-sources/r
mkdir -p $T/aars $T/classes $T/test-classes $T/generated-res/values $T/generated-sources/r

unpack() { # $1 aar dir, $2 classes dir
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=$T/aars/$(basename "$a" .aar)
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
  done
  return 0
}
mkdir -p $T/aar-classes
unpack $T/aar-files/main $T/aar-classes
cp -r $T/aar-classes/. $T/classes/
unpack $T/aar-files/test $T/test-classes
for d in $T/aar-files/test/*.aar; do [ -e "$d" ] && rm -rf "$T/aars/$(basename "$d" .aar)"; done

# aapt v1 fixes for the library resources
for r in $T/aars/*/res; do
  [ -d "$r" ] || continue
  rm -rf "$r"/*-v3[0-9] "$r"/*-v3[0-9]-* 2>/dev/null || true
  find "$r" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
done
{ echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' $T/aars/*/res 2>/dev/null | sed -E 's#@\+?id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'; } > $T/generated-res/values/aar_ids.xml

S=(); PK=()
for d in $T/aars/*; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    PK+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# com.facebook: the Facebook SDK's R (its ids merged with the app's, as MyTrips/Home use com.facebook.R.id.text/icon)
EXTRA=$(IFS=:; echo "com.belnovia.flightview:com.facebook:${PK[*]}")
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res -S $T/generated-res "${S[@]}" "${ASSETS[@]}" -I $FW \
  -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/flightview-res.apk
# Manifest.java is the app's own (com.belnovia.flightview.Manifest): drop aapt's copies
find $T/generated-sources/r -name Manifest.java -delete

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/flightview-res.apk
android_custom_package=com.belnovia.flightview
P

# The stand-in server's HTTPS key, and a trust store with its certificate that tests and the start
# command name in javax.net.ssl.trustStore (the app's own TLS checks stay as they are).
K=$T/standin
if [ ! -f $K/trust.p12 ]; then
  mkdir -p $K
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost -storetype PKCS12 -keystore $K/server.p12 -storepass standin -keypass standin
  keytool -exportcert -alias standin -keystore $K/server.p12 -storepass standin -file $K/server.cer
  keytool -importcert -noprompt -alias standin -file $K/server.cer -storetype PKCS12 -keystore $K/trust.p12 -storepass standin
fi

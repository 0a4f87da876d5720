#!/bin/bash
# Build step, run by the pom before compiling: unpacks the AARs that Maven copied to target/aar
# (support-library ones go through Jetifier first), puts their classes on the class path, makes
# the resource table and every R class with Debian's aapt, and the test set-up Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aars && mkdir -p $T/aars $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
S="" P=""
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  n=$(basename "$aar" .aar)
  case $n in caldroid-*|core-0.9.6.0|library-1.4.2)
    [ -f $T/aar-x/$n.aar ] || java -cp "$T/jetifier/*" tools/Jetify.java "$aar" $T/aar-x/$n.aar
    aar=$T/aar-x/$n.aar;;
  esac
  d=$T/aars/$n; mkdir -p $d; unzip -qo "$aar" -d $d
  case $aar in */aar-test/*) out=$T/test-classes;; *) out=$T/classes;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages "${P#:}"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=vigilant.com.horariopersonal
PROPS
# The stand-in backend's certificate (localhost, central.example, 127.0.0.1), made anew, never kept.
if [ ! -f $T/tls/truststore.p12 ]; then
  mkdir -p $T/tls
  keytool -genkeypair -keystore $T/tls/server.p12 -storetype PKCS12 -storepass changeit -alias server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:central.example,ip:127.0.0.1 >/dev/null 2>&1
  keytool -exportcert -keystore $T/tls/server.p12 -storepass changeit -alias server -file $T/tls/server.cer
  keytool -importcert -noprompt -keystore $T/tls/truststore.p12 -storetype PKCS12 -storepass changeit \
    -alias server -file $T/tls/server.cer >/dev/null 2>&1
fi

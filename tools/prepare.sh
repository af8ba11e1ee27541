#!/usr/bin/env bash
# Build steps that Maven has no plugin for, run by exec-maven-plugin in generate-sources:
# unpacks the androidx AARs onto the class paths, compiles the resources with Debian's aapt,
# builds the libcvn stand-in (stubs/libcvn) and makes the activation stand-in's certificate.
# Usage: tools/prepare.sh <java.home>
set -euo pipefail
java_home=$1
out=target/android
mkdir -p target/classes target/test-classes target/native target/tls "$out/gen" "$out/aar"

packages=()
libraries=()
for aar in target/aar/*.aar; do
  dir=$out/aar/$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d target/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes; done
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  # androidx.fragment's R.java is committed with the project's sources.
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.fragment ]; then packages+=("$package"); fi
  if [ -d "$dir/res" ]; then
    # aapt1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    libraries+=(-S "$dir/res")
  fi
done
for aar in target/test-aar/*.aar; do
  unzip -q -o -p "$aar" classes.jar > "$out/test.jar"
  unzip -q -o "$out/test.jar" -d target/test-classes
done

# aapt1 does not know the API 30 foregroundServiceType value.
sed 's/android:foregroundServiceType="camera"//' src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f --auto-add-overlay -m -J "$out/gen" -M "$out/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${libraries[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"
# The project's own R.java is committed; the libraries' R classes come from aapt.
find "$out/gen" -name R.java ! -path '*/com/elberex/camera/*' > "$out/r-sources"
javac -nowarn -d target/classes @"$out/r-sources"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o target/native/libcvn.so stubs/libcvn/cvn.c -lpthread

if [ ! -f target/tls/truststore.jks ]; then
  keytool -genkeypair -alias activation -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=activation.example -ext SAN=dns:activation.example \
    -keystore target/tls/activation.jks -storetype JKS -storepass changeit -keypass changeit
  keytool -exportcert -alias activation -keystore target/tls/activation.jks -storepass changeit \
    -file target/tls/activation.cer
  keytool -importcert -noprompt -alias activation -file target/tls/activation.cer \
    -keystore target/tls/truststore.jks -storetype JKS -storepass changeit
fi
printf '127.0.0.1 activation.example\n127.0.0.1 localhost\n' > target/tls/hosts

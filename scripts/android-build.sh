#!/usr/bin/env bash
# Android build steps Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# puts the classes of the unpacked AARs on the class paths, compiles the app's and the AARs'
# resources with Debian's aapt into R and a resources apk, and writes the config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets

# Each AAR file is unzipped beside itself
for file in $t/aar/*/*.aar; do
  [ -d "${file%.aar}" ] || unzip -qo "$file" -d "${file%.aar}"
done

res_args=(-S src/main/res)
packages=()
for aar in $t/aar/main/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $t/classes
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  [ -d "$aar/assets" ] && cp -r "$aar/assets/." $t/assets/
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $t/aar/test/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $t/test-classes
done
[ -d src/main/assets ] && cp -r src/main/assets/. $t/assets/

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r ${extra:+--extra-packages "$extra"} \
  -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.au.talrevio.tiqbiz
PROPS

# The key of the replacement API server (stubs/server): one certificate for the app's API and web
# host names, which the test JVM also trusts (surefire's argLine in pom.xml, same password)
[ -f $t/server.p12 ] || keytool -genkeypair -keystore $t/server.p12 -storetype PKCS12 -storepass changeit \
  -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
  -ext SAN=dns:api.service.example,dns:web.service.example,dns:api-staging.service.example,dns:web-staging.service.example

#!/bin/bash
# Build step: unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes
# into target/classes, their res/ to aapt), links src/main/res with Debian's aapt into R classes
# and target/resources.ap_, and writes the config Robolectric reads to find them.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=(); PKGS=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  if [ ! -d "$d" ]; then  # Each AAR is unpacked once; later builds reuse it.
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then
      # vlayout and SmartRefreshLayout are served built on the old support library: their class
      # names are moved to AndroidX.
      case $n in vlayout-*|refresh-*) java -cp "$(echo $T/tools/*.jar | tr ' ' :)" build/Jetify.java "$d/classes.jar" "$d/classes.jar";; esac
      unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/MANIFEST.MF'
    fi
    # Debian's aapt takes a format given on a framework attribute for a second definition.
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<attr format="[a-z|]+" name="android:/<attr name="android:/g' {} +
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES[@]}" "${ASSETS[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# The app already holds its own com.lanneto.doctor.Manifest.
rm -f $T/generated-sources/r/com/lanneto/doctor/Manifest.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.lanneto.doctor\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties

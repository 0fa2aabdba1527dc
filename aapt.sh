#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes.jar on the classpath
# (target/classes), builds R for the app and each library and the resource apk with aapt, and
# tells Robolectric where the manifest and that apk are.
set -e
cd target
mkdir -p classes generated-sources/r test-classes/com/android/tools
res=; packages=
for aar in aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  [ ! -d "$dir/res" ] || res="$res -S $dir/res"
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -J generated-sources/r -F resources.ap_ --extra-packages "${packages#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$PWD/resources.ap_" com.almevio.abhishek.flashlight \
  > test-classes/com/android/tools/test_config.properties

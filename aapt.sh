#!/bin/sh
# Maven puts no aar on a classpath: unpacks each aar in target/aars (its classes into target/classes,
# its res/ beside it), then has aapt make R sources and target/resources.ap_ from the app's res and theirs.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r aar
res=""
for aar in aars/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar "res/*" -d "$dir" 2>/dev/null || true
  unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:com.soundcloud.android.crop

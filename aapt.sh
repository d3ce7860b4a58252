#!/usr/bin/env bash
# Run by Maven: gathers Capacitor's Java sources and the AARs' classes, and packages all resources and
# assets with aapt into target/resources.ap_ for Robolectric, with an R class for Capacitor and each AAR.
set -e
capacitor=../node_modules/@capacitor/android/capacitor/src/main
cd target
src=generated-sources/capacitor
rm -rf $src assets resources.ap_
mkdir -p $src classes assets
cp -r $capacitor/java/. $src
cp -r ../src/main/assets/. $capacitor/assets/. assets
res=(-S ../src/main/res -S $capacitor/res)
packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -q $aar -d $dir
  [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d classes
  packages+=:$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2)
  [ -d $dir/res ] && res+=(-S $dir/res)
done
# aapt v1 reads neither <id name=...> nor the API 31 attribute android:lStar.
sed -i -e 's/<id name=/<item type="id" name=/' -e 's/"android:lStar"/"android_lStar" format="float"/' aar/*/res/values/values.xml
aapt package -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml \
  --auto-add-overlay "${res[@]}" -A assets -m -J $src --custom-package com.getcapacitor.android \
  --extra-packages ${packages#:} -F resources.ap_

#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/, puts their classes on the
# class path and links the app's and their resources with Debian's aapt (v1). Run by the pom in
# generate-sources, from the project root; $1 is the framework-res.apk to link against.
set -e
T=target
rm -rf $T/aar $T/res; mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt
RES=""; PKGS=""
for f in $T/aar-files/*.aar $T/test-aar-files/*.aar; do
  d=$T/aar/$(basename $f .aar); mkdir -p $d; unzip -q -o $f -d $d
  case $f in $T/test-aar-files/*) out=$T/test-classes;; *) out=$T/classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $out -x 'META-INF/*'; done
  case $f in $T/test-aar-files/*) continue;; esac
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
cp -r src/main/res $T/res
for n in $T/res/navigation*; do x=$T/res/xml${n#$T/res/navigation}; mkdir -p $x; mv $n/* $x/; rmdir $n; done
find $T/res $T/aar -path '*/res/*' -name '*.xml' | xargs sed -i -e 's/@navigation\//@xml\//g' -e 's/="@id\//="@+id\//g'
find $T/aar -path '*/res/values*' -name '*.xml' | xargs sed -i -E 's/(<attr[^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g; s/(<attr[^>]*) format="[^"]*"([^>]*name="android:)/\1\2/g'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" -S $T/res $RES --extra-packages ${PKGS#:} -J $T/generated-sources/aapt -F $T/resources.ap_

#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs copied to target/aar, puts their classes into
# target/classes, links their resources with the app's through Debian's aapt into target/app.apk
# (the APK Robolectric reads) and compiles the R classes of the app and of each AAR.
set -e
t=target
res="-S src/main/res"
pkgs=com.dravetia.faceh5
rm -rf $t/gen
mkdir -p $t/gen $t/classes $t/aar-x
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    [ -d "$d/res" ] || continue
    # aapt v1 reads no <id name="..."/>, aapt2's short form
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -m -J $t/gen -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)

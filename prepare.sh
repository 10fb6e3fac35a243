#!/bin/sh
# Run by the Maven build before compile. Maven puts no AAR on a class path, so the classes.jar of
# each AAR that maven-dependency-plugin copied into target/aar is unpacked into target/classes.
# Then Debian's aapt2 links the manifest and src/main/res into target/app.apk, keeping the ids of
# src/main/java/com/zalranex/app/R.java, and test_config.properties tells Robolectric where it is.
set -e
t=target
for aar in $t/aar/*.aar; do
    unzip -qo "$aar" classes.jar -d "${aar%.aar}"
    unzip -qo "${aar%.aar}/classes.jar" -x 'META-INF/*' -d $t/classes
done
awk '/static final class/ { type = $5 }
     /public static int/ { sub(";", "", $6); name = $4; if (type == "style") gsub("_", ".", name);
                           printf "com.zalranex.app:%s/%s = 0x%08x\n", type, name, $6 }' \
    src/main/java/com/zalranex/app/R.java > $t/stable-ids.txt
aapt2 compile --dir src/main/res -o $t/res.zip
aapt2 link -o $t/app.apk -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --stable-ids $t/stable-ids.txt $t/res.zip
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.zalranex.app\n' \
    "$PWD/$t/app.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties

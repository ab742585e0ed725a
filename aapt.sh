#!/bin/bash
# Build helper, run by the pom: unpacks the AARs that Maven copied to target/aar (classes into
# target/classes, test ones into target/test-aar-classes), makes R and target/resources.ap_ from
# src/main/res and the AARs' res with Debian's aapt, and writes Robolectric's test_config.properties.
set -e
t=$PWD/target
mkdir -p $t/aar-x $t/classes $t/test-aar-classes $t/generated-sources/r $t/test-config/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $t/aar/*/*.aar; do
    x=$t/aar-x/$(basename $aar .aar)
    classes=$t/classes
    [[ $aar == */test/* ]] && classes=$t/test-aar-classes
    unzip -qo $aar -d $x && rm $aar
    for jar in $x/classes.jar $x/libs/*.jar; do
        [ -f $jar ] && unzip -qo $jar -d $classes
    done
    [[ $aar == */test/* ]] && continue
    # aapt 10 does not know <id name="..."/> in values
    [ -d $x/res ] && find $x/res -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    [ -n "$(ls -A $x/res 2>/dev/null)" ] && res+=(-S $x/res)
    package=$(grep -o 'package="[^"]*"' $x/AndroidManifest.xml | cut -d'"' -f2)
    unzip -p $x/classes.jar 2>/dev/null | grep -aq "${package//.//}/R\\$" && packages+=($package)
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages $(IFS=:; echo "${packages[*]}") -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=gh.cloneconf.ardicter\n' \
    $PWD/src/main/AndroidManifest.xml $t/resources.ap_ > $t/test-config/com/android/tools/test_config.properties

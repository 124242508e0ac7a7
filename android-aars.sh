#!/usr/bin/env bash
# The Android build steps Maven has no plugin for here. Given the build folder, after Maven copied
# the AARs of the support library (and androidx.test:monitor) into <build>/aar:
# - unpacks each AAR and puts the classes of its classes.jar into <build>/classes (the app bundles
#   them, as an APK does), so they are on the compile and test class paths;
# - runs Debian's aapt over the app's resources and those of the AARs, making R.java for the app
#   and for each AAR's package, and the resources package <build>/resources.ap_;
# - names that package and the manifest to Robolectric in com/android/tools/test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
build=$1
mkdir -p "$build/aar-unpacked" "$build/classes" "$build/generated-sources/r" \
    "$build/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$build"/aar/*.aar; do
    dir="$build/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -f "$dir/classes.jar" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        (cd "$build/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$build/generated-sources/r" \
    -F "$build/resources.ap_"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.zallazo
PROPS

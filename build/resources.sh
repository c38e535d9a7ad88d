#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to target/aar,
# puts their classes on the class path (target/classes), and runs Debian's aapt over the app's and the
# AARs' resources (of androidx's only the ids, in target/androidx-ids). It writes R for the app and for
# every AAR package, the resources .ap_, and the test_config.properties that Robolectric's binary
# resources mode reads from the test class path.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r" "$t/androidx-ids"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/androidx-ids/values" "$t/classes" "$t/test-classes/com/android/tools"
res=()
packages=()
ids=()
for aar in "$t"/aar/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
    done
    # AndroidX's resources repeat the Support Library's with other formats: only the ids its code reads are taken
    case $(basename "$aar") in
        androidx.*) [ -f "$dir/res/values/values.xml" ] && ids+=($(sed -n 's/.*<item name="\([^"]*\)" type="id"\/>.*/\1/p' "$dir/res/values/values.xml")) ;;
        *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;;
    esac
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
{ echo '<resources>'; printf '    <item name="%s" type="id"/>\n' "${ids[@]}" | sort -u; echo '</resources>'; } > "$t/androidx-ids/values/ids.xml"
extra=$(printf '%s\n' "${packages[@]}" android.support.v4 | sort -u | paste -sd:)
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$t/androidx-ids" "${assets[@]}" \
    -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
{
    echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
    echo "android_resource_apk=$t/resources.ap_"
    echo "android_custom_package=com.peldedex.android.med"
    if [ -d src/main/assets ]; then echo "android_merged_assets=$PWD/src/main/assets"; fi
} > "$t/test-classes/com/android/tools/test_config.properties"

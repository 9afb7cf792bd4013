#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their classes
# into target/classes, compiles the app's and the libraries' resources with aapt into one resource apk
# with an R class for each, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_dirs=() packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [[ -f $jar ]] && unzip -qo "$jar" -d "$target/classes"
    done
    if [[ -d $dir/res && -n $(find "$dir/res" -type f | head -n 1) ]]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenrelix.plansyscohada
PROPS

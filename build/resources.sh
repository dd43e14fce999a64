#!/usr/bin/env bash
# Unpacks the AAR dependencies, links the resources with Debian's aapt (R for the app and for
# each library package) and tells Robolectric where the manifest and resource APK are.
# Run by Maven in generate-sources: build/resources.sh <project dir>
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        # Robolectric's own AARs belong to the tests only.
        classes=$target/classes
        case "$name" in androidx.test.*) classes=$target/test-classes ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        touch "$dir"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# The manifest's placeholders are filled in from the code, as Gradle's manifest placeholders are.
authority=$(sed -n 's/.*String AUTHORITY = "\([^"]*\)".*/\1/p' "$base/src/main/java/com/raltatia/ui/guide/ChannelGuideContentProvider.java")
sed "s/\${guideAuthority}/$authority/" "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$target/generated-sources/r" \
    -M "$target/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" \
    -I "$framework" \
    -F "$target/ui.ap_" \
    "${assets[@]}"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/ui.ap_
android_custom_package=com.raltatia.ui
PROPS

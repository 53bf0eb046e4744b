#!/bin/bash
# Unpacks the AAR and apklib dependencies, puts their classes on the class paths and makes R
# and the resource apk with Debian's aapt, then writes Robolectric's test_config.properties.
set -e
base="$1"; target="$2"; framework="$3"
unpacked="$target/unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack() { # $1 aar or apklib, $2 the class folder its jars go to
    local dir="$unpacked/$(basename "${1%.*}")"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit code 11: a jar that holds nothing but META-INF
        if [ -f "$jar" ]; then unzip -qq -o "$jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; fi
    done
}
for f in "$target"/aar/compile/*; do unpack "$f" "$target/classes"; done
for f in "$target"/aar/test/*; do
    [ -f "$target/aar/compile/$(basename "$f")" ] || unpack "$f" "$target/test-classes"
done
res=(-S "$base/src/main/res"); packages=()
for f in "$target"/aar/compile/*; do
    dir="$unpacked/$(basename "${f%.*}")"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ ! -f "$dir/R.txt" ] || [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.privolin.mafia$' | sort -u | paste -sd:)
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The first commit's own Manifest.java stands for the one aapt writes
rm -f "$target/generated-sources/r/com/privolin/mafia/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.privolin.mafia
PROPS

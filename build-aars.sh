#!/usr/bin/env bash
# Unpacks the resolved AARs onto Maven's class paths and links all resources with aapt.
# $1: target directory; $2: the framework-res.apk to link against.
# Reads the AAR lists that maven-dependency-plugin:build-classpath wrote beside it.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
work=$target/aars
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
main_aars=$(list "$target/aars-main.txt")
test_aars=$(list "$target/aars-test.txt")

res_dirs=()
packages=()
unpack() { # $1: aar, $2: classes destination
    local aar=$1 dest=$2 dir
    dir=$work/$(basename "$aar" .aar)
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # aapt 1 knows neither AAPT2's <id name=".."/> form nor API 31's android:lStar.
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
                -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
        fi
        touch "$dir/.done"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$dir/res" ] || [ -f "$dir/classes.jar" ]; then
        local pkg
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
        if [ -f "$dir/classes.jar" ] && { unzip -p "$dir/classes.jar" || true; } | grep -aq "${pkg//.//}/R\\$"; then
            packages+=("$pkg")
        fi
    fi
}

for aar in $main_aars; do unpack "$aar" "$target/classes"; done
for aar in $test_aars; do
    case " $(echo $main_aars) " in *" $aar "*) ;; *) unpack "$aar" "$target/test-classes" ;; esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_dirs[@]}" \
    -J "$target/generated-sources/aapt" --extra-packages "$extra" \
    -F "$target/resources.ap_"

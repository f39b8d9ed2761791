#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aars: their classes go to target/classes, and aapt
# builds R (for the app and every library with resources) and target/res.ap_ from the app's and the libraries' res.
set -euo pipefail
out=target/aar
rm -rf "$out" && mkdir -p "$out" target/classes target/generated-sources/r
res_args=() packages=()
for aar in target/aars/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*' 2>/dev/null
    fi
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*' 2>/dev/null
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        case "$(basename "$aar")" in
            androidx.*|android.arch.*) ;;
            *) res_args+=(-S "$dir/res") ;;
        esac
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J target/generated-sources/r \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -F target/res.ap_

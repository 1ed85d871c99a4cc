#!/usr/bin/env bash
# Called by the build with the path of every resolved AAR: unpacks each into target/aar/, its classes
# into target/classes, then builds R (app and libraries) and the resource apk with Debian's aapt.
set -eu
rm -rf target/aar target/r && mkdir -p target/aar target/r target/classes
res=() pkgs=()
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    [ -d "$dir/res" ] || continue
    # aapt 1 does not know the <id name=…/> short form that some AARs use.
    grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    -J target/r -F target/app.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

#!/usr/bin/env bash
# Builds and tests the app on the JVM under Robolectric: installs Debian's aapt, framework
# resources and unzip when missing, unpacks the AARs, links the resources into R and a resource
# APK, then runs Maven. `./build.sh` runs every test; `./build.sh start` starts the app (see README.md);
# any other arguments go to Maven as they are.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK" ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

OUT=target/android
if [ ! -f "$OUT/aar-classes.jar" ]; then
    rm -rf "$OUT" && mkdir -p "$OUT/aar" "$OUT/classes"
    mvn -q -B -Dprepare dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$OUT/aars"
    for aar in "$OUT"/aars/*.aar; do
        dir="$OUT/aar/$(basename "$aar" .aar)"
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        # aapt takes ids declared in values only as <item type="id">
        [ -d "$dir/res/values" ] && sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$dir"/res/values/*.xml
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$OUT/classes" -x 'META-INF/MANIFEST.MF'
        done
    done
    (cd "$OUT/classes" && jar cf ../aar-classes.jar .)
fi

resources=() packages=()
for dir in "$OUT"/aar/*; do
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
rm -rf "$OUT/gen" && mkdir -p "$OUT/gen" "$OUT/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$FRAMEWORK" -J "$OUT/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A src/main/assets -F "$OUT/resources.ap_"
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$OUT/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ralvilin.malwarfireprotector
PROPS

if [ "${1:-}" = start ]; then
    exec mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
fi
exec mvn -B "${@:-test}"

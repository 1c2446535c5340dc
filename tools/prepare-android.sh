#!/usr/bin/env bash
# Unpacks the libraries that maven-dependency-plugin copied into target/libs, puts their classes into
# target/classes, and runs Debian's aapt (v1) over the app's and the libraries' resources: it writes R.java
# for every package and target/resources.ap_, which Robolectric reads through test_config.properties.
# Usage: tools/prepare-android.sh [build directory, default target]
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aar" "$T/aar-fix" "$T/generated-sources/r" "$T/test-lib-classes"
mkdir -p "$T/aar" "$T/aar-fix/res/values" "$T/classes" "$T/generated-sources/r" "$T/test-lib-classes" \
         "$T/test-classes/com/android/tools"

unpack_classes() { # $1 jar, $2 destination
    unzip -q -o "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' \
        'META-INF/versions/*' 2>/dev/null
}

for f in "$T"/libs/*.jar; do unpack_classes "$f" "$T/classes"; done
for f in "$T"/test-libs/*.aar; do
    d="$T/aar/test-$(basename "$f" .aar)"
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    unpack_classes "$d/classes.jar" "$T/test-lib-classes"
done

resdirs=()
packages=()
for f in "$T"/libs/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unpack_classes "$d/classes.jar" "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unpack_classes "$j" "$T/classes"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 refuses android: attrs declared with a format, and <id name=".."/>.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's/<attr format="[^"]*" name="android:\([^"]*\)"/<attr name="android:\1"/g' \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        resdirs+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# material 1.4.0 uses two ids before it declares them.
cat > "$T/aar-fix/res/values/ids.xml" <<'EOF'
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <item type="id" name="material_clock_period_am_button"/>
    <item type="id" name="material_timepicker_ok_button"/>
</resources>
EOF

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
    -S "$T/aar-fix/res" "${assets[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"

# The app's start loads SQLCipher's native library: an empty one built for this machine stands in.
mkdir -p "$T/native"
cc -shared -fPIC -o "$T/native/libsqlcipher.so" stubs/native/sqlcipher.c

top=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=com.miterio.idexpert_c
EOF

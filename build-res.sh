#!/usr/bin/env bash
# Puts the Android libraries (AARs) on the classpath and builds R and the resource APK with
# Debian's aapt; writes Robolectric's test_config.properties. Run by Maven (generate-sources).
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d "$t/classes"
    for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
done
for aar in "$t"/test-aars/*.aar; do
    unzip -p "$aar" classes.jar > "$t/aar/test.jar"
    unzip -qo "$t/aar/test.jar" -d "$t/test-classes"
done
python3 fix-res.py "$t"/aar/*
libs=()
for d in "$t"/aar/*/; do [ -d "$d/res" ] && libs+=(-S "$d/res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's R serves the libraries too: its inner classes open, each library package an R of subclasses.
r="$t/generated-sources/r/com/example/mimuni/R.java"
sed -i 's/public static final class/public static class/' "$r"
classes=$(grep -o 'public static class [a-z_]*' "$r" | awk '{print $4}')
for m in "$t"/aar/*/AndroidManifest.xml; do
    pkg=$(grep -o 'package="[^"]*"' "$m" | cut -d'"' -f2)
    dir="$t/generated-sources/r/${pkg//.//}"
    [ "$pkg" = com.example.mimuni ] || [ -f "$dir/R.java" ] && continue
    mkdir -p "$dir"
    { echo "package $pkg;"; echo "public final class R {"
      for c in $classes; do echo "    public static final class $c extends com.example.mimuni.R.$c {}"; done
      echo "}"; } > "$dir/R.java"
done
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.mimuni
PROPS

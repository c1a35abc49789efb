#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes on both class paths, links the app's and
# the AARs' resources with Debian's aapt into R.java and target/resources.apk, writes an R for each
# library package, and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP=com.horse.racing.news
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r

unpack() { # aar, name, classes dir
  local d=$T/aar/$2
  [ -f "$d/.done" ] && return 0
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$3" -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$d/res" ]; then # patterns Debian's aapt rejects
    find "$d/res" -name '*.xml' -path '*values*' -exec perl -0pi -e \
      's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
       s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
       s/<attr format="[^"]*" (name="android:[^"]*")/<attr $1/g;
       s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g' {} +
    find "$d/res" -name '*.xml' -path '*layout*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
  fi
  touch "$d/.done"
}

for a in $T/aars/*.aar; do unpack "$a" "$(basename "$a" .aar)" $T/classes; done
for a in $T/test-aars/*.aar; do
  n=$(basename "$a" .aar); [ -f "$T/aars/$n.aar" ] || unpack "$a" "$n" $T/test-classes
done

args=()
for d in $T/aar/*/; do
  [ -f "$T/aars/$(basename "$d").aar" ] && [ -d "$d/res" ] && args+=(-S "$d/res")
done
gen=$T/generated-sources/r
aapt package -f -m --auto-add-overlay -J $gen -F $T/resources.apk -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" -A src/main/assets -I $FRAMEWORK

# library Rs extend the app R's nested classes, so their fields stay constants
rfile=$gen/${APP//.//}/R.java
perl -pi -e 's/public static final class/public static class/' "$rfile"
classes=$(grep -o 'public static class [a-z_]*' "$rfile" | awk '{print $4}')
pkgs="com.just.agentweb"
for d in $T/aar/*/; do
  [ -f "$T/aars/$(basename "$d").aar" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs="$pkgs $p"
done
for p in $(echo $pkgs | tr ' ' '\n' | sort -u); do
  [ "$p" = "$APP" ] && continue
  mkdir -p "$gen/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for c in $classes; do echo "  public static final class $c extends $APP.R.$c {}"; done
    echo "}"; } > "$gen/${p//.//}/R.java"
done

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP
P

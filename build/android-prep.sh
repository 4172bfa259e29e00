#!/usr/bin/env bash
# Copies src/main/java, less the files on pom.xml's not-built list, to target/built-src (the compilers' source root).
# Turns the AAR dependencies (copied by maven-dependency-plugin into target/aar/{main,test})
# into class files on the class path and links the Android resources with aapt:
#   1. classes.jar (+ libs/*.jar) of every main AAR  -> target/classes
#      classes.jar of every test AAR                 -> target/test-classes
#   2. aapt package: src/main/res + every AAR's res/  -> target/generated-sources/aapt/**/R.java
#      (yo.app.R, yo.lib.R and one R per library package) and target/resources.ap_
#   3. target/test-classes/com/android/tools/test_config.properties for Robolectric
# Usage: android-prep.sh <basedir> <builddir> <framework for aapt -I: Debian framework-res.apk> <not-built list>
set -euo pipefail
BASE=$1; T=$2; ANDROID_JAR=$3; NOT_BUILT=${4:-}
APP_PKG=yo.app
EXTRA_PKGS=yo.lib:rs.lib                        # more R classes with the same ids (the packages whose code uses R unqualified or imports it)
SKIP_RES='^$'                                   # AARs whose res aapt v1 cannot link (none)

rm -rf "$T/built-src"; cp -a "$BASE/src/main/java" "$T/built-src"
for f in $NOT_BUILT; do rm -f "$T/built-src/$f"; done

U=$T/aar/unpacked
rm -rf "$U" "$T/generated-sources/aapt"
mkdir -p "$U" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

unpack() { # $1 = aar file, $2 = class output dir
  local n d; n=$(basename "$1" .aar); d=$U/$n
  mkdir -p "$d"
  unzip -qo "$1" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true
  done
}
shopt -s nullglob
for f in "$T"/aar/main/*.aar; do unpack "$f" "$T/classes"; done
for f in "$T"/aar/test/*.aar; do   # test-only AARs (androidx.test:monitor, ...)
  [ -e "$T/aar/main/$(basename "$f")" ] || unpack "$f" "$T/test-classes"
done

RES_ARGS=(); PKGS=$EXTRA_PKGS
[ -d "$BASE/src/main/res" ] && RES_ARGS+=(-S "$BASE/src/main/res")
for f in "$T"/aar/main/*.aar; do
  n=$(basename "$f" .aar); d=$U/$n
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && ! [[ $n =~ $SKIP_RES ]]; then
    # aapt v1 knows <item type="id" name=".."/> but not aapt2's <id name=".."/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # aapt v1 takes no format on a framework attribute in a styleable, and no forward @id/ reference in a layout
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr format="[a-z|]+" name="android:#<attr name="android:#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] && ! [[ $n =~ $SKIP_RES ]]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS="$PKGS:$p"
  fi
done

ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$ANDROID_JAR" --extra-packages "$PKGS" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

# the app's native library (SystemContext loads it at start; no Java code calls into it): an empty one
mkdir -p "$T/native"
cc -shared -o "$T/native/librslib.so" -x c /dev/null

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$APP_PKG
PROPS
echo "android-prep: $(find "$T/built-src" -name '*.java' -o -name '*.kt' | wc -l) source files built, $(wc -w <<<"$NOT_BUILT") not yet; aapt -I $ANDROID_JAR; $(ls "$T"/aar/main/*.aar | wc -l) main AARs, $(comm -13 <(ls "$T/aar/main") <(ls "$T/aar/test") | wc -l) test-only AARs, $(find "$T/generated-sources/aapt" -name R.java | wc -l) R classes"

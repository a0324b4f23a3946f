#!/usr/bin/env bash
# Explodes the AARs that maven-dependency-plugin copied, puts their classes on
# the class path (target/classes for compile scope, target/test-classes for
# test-only AARs), runs aapt (aapt1) over app + library resources to make
# R.java for the app package and every library package plus a resource APK,
# and writes Robolectric's test_config.properties.
# Usage: aar-res.sh <project.basedir> <project.build.directory>
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=${APP_PKG:-com.jalrira.stalkerg.ap2}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res

EXP=$OUT/aar/exploded
GEN=$OUT/generated-sources/aapt
rm -rf "$EXP" "$GEN"
mkdir -p "$EXP" "$GEN" "$OUT/classes" "$OUT/test-classes"

explode() { # $1 = aar file, $2 = dir its classes.jar (and libs/*.jar) are unzipped into
  local aar=$1 classes=$2 name d
  name=$(basename "$aar" .aar)
  d=$EXP/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$classes"; fi
  if [ -d "$d/libs" ]; then
    for j in "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
    done
  fi
}

res_args=()
pkgs=()
for aar in "$OUT"/aar/main/*.aar; do
  [ -f "$aar" ] || continue
  explode "$aar" "$OUT/classes"
  d=$EXP/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done

# AARs that only the tests bring (androidx.test:monitor from Robolectric)
for aar in "$OUT"/aar/all/*.aar; do
  [ -f "$aar" ] || continue
  if [ -f "$OUT/aar/main/$(basename "$aar")" ]; then continue; fi
  explode "$aar" "$OUT/test-classes"
done

# Minimal manifest "merge": copy the <application> children (providers, services,
# receivers, activities) of every library manifest into the app manifest, with
# ${applicationId} replaced by the app package. (Picasso.get() needs its
# PicassoProvider.) Other merge rules (permissions, appComponentFactory, tools:*) are ignored.
MERGED=$OUT/AndroidManifest.xml
lib_components=$(for aar in "$OUT"/aar/main/*.aar; do
    [ -f "$aar" ] || continue
    awk '
      state == 0 && /<application([ \t>\/]|$)/ { state = 1 }
      state == 1 { if ($0 ~ /\/>/) { state = 0 } else if ($0 ~ />/) { state = 2 }; next }
      state == 2 && /<\/application>/ { state = 0; next }
      state == 2 { print }
    ' "$EXP/$(basename "$aar" .aar)/AndroidManifest.xml"
  done | sed "s/\${applicationId}/$APP_PKG/g")
awk -v comps="$lib_components" '
  /<\/application>/ && !done { print comps; done = 1 }
  { print }
' "$MANIFEST" > "$MERGED"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -v "^$APP_PKG\$" | paste -sd: -)
echo "aar-res: library packages: $extra"

"$AAPT" package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  -M "$MERGED" \
  -S "$APP_RES" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MERGED
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aar-res: wrote $OUT/resources.ap_ and R.java for $APP_PKG + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"

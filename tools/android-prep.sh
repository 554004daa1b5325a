#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources.
# Input : target/android/aar/{main,test}/*.aar  (copied there by maven-dependency-plugin:copy)
# Output: AAR classes unzipped into target/classes (main) / target/test-classes (test),
#         target/generated-sources/aapt/**/R.java (every library package with resources),
#         target/android/resources.ap_ (binary resources for Robolectric),
#         target/android/manifest/AndroidManifest.xml (app manifest + test AARs' <application> entries).
# Usage : android-prep.sh <project.basedir> <project.build.directory>
set -euo pipefail
BASE=$1
TARGET=$2
A=$TARGET/android
GEN=$TARGET/generated-sources/aapt
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
STAMP=$A/.prep-done

# Up to date? (inputs: the AARs, the pom, this script, app manifest and res)
if [ -f "$STAMP" ] && [ -f "$A/resources.ap_" ] && [ -d "$GEN" ] && [ -f "$TARGET/classes/.aar-classes" ] \
   && [ -z "$(find "$A/aar" "$BASE/pom.xml" "$0" "$MANIFEST" "$BASE/src/main/res" -newer "$STAMP" -print -quit)" ]; then
  echo "android-prep: up to date"
  exit 0
fi

command -v "$AAPT" >/dev/null || { echo "android-prep: aapt not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install android-framework-res? it comes with aapt)" >&2; exit 1; }

rm -rf "$A/x" "$A/res" "$GEN"
mkdir -p "$A/x" "$A/res" "$GEN" "$TARGET/classes" "$TARGET/test-classes"
: > "$A/test-manifest-entries.xml"
RES_ARGS=(-S "$BASE/src/main/res")
EXTRA=()
for scope in main test; do
  out=$TARGET/classes; [ "$scope" = test ] && out=$TARGET/test-classes
  for aar in "$A/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar)
    d=$A/x/$n
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    # classes.jar plus any bundled libs/*.jar -> output dir of the scope
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi
    done
    # resources: aapt (v1) needs two fixes
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$A/res/$n"
      find "$A/res/$n" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i \
        -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
      RES_ARGS+=(-S "$A/res/$n")
    fi
    if [ "$scope" = test ]; then   # poor man's manifest merge (e.g. ui-test-manifest's ComponentActivity)
      awk '/<application/{app=1} app&&!open&&/>/{if(/\/>/){app=0;next} open=1; next} /<\/application>/{app=0;open=0} open' \
        "$d/AndroidManifest.xml" >> "$A/test-manifest-entries.xml"
    fi
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      EXTRA+=("$pkg")
    fi
  done
done
rm -rf "$TARGET"/classes/META-INF/MANIFEST.MF "$TARGET"/classes/module-info.class \
       "$TARGET"/test-classes/META-INF/MANIFEST.MF "$TARGET"/test-classes/module-info.class
touch "$TARGET/classes/.aar-classes"

# Manifest for tests: app manifest + test AARs' <application> entries. Robolectric takes components
# (Application, activities) from the binary manifest inside resources.ap_, so aapt must compile this one.
mkdir -p "$A/manifest"
awk -v f="$A/test-manifest-entries.xml" '/<\/application>/{while((getline l < f)>0) print l} {print}' \
  "$MANIFEST" > "$A/manifest/AndroidManifest.xml"

EXTRA_PKGS=$(IFS=:; echo "${EXTRA[*]}")
rm -f "$A/resources.ap_"
if ! "$AAPT" package -f -m --auto-add-overlay \
  -M "$A/manifest/AndroidManifest.xml" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" -F "$A/resources.ap_" \
  --extra-packages "$EXTRA_PKGS" >"$A/aapt.log" 2>&1; then
  cat "$A/aapt.log" >&2; echo "android-prep: aapt failed" >&2; exit 1
fi
# The app keeps its own hand-written R (src/main/java); the one aapt writes for it is not compiled.
rm -f "$GEN/com/melbefen/mobile/R.java"
echo "android-prep: $(ls "$A/aar/main" | wc -l) main + $(ls "$A/aar/test" 2>/dev/null | wc -l) test AARs, R for ${#EXTRA[@]} library packages"
touch "$STAMP"

#!/usr/bin/env bash
# Puts the AAR libraries' classes on the class path and compiles the app's resources with Debian's aapt
# into R.java and an resources.ap_ for Robolectric. Run by Maven in generate-sources (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
U=$T/aar-unpacked
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $U

# Unpack the AARs once per set of AARs.
stamp=$(ls $T/aars/main $T/aars/test | sort | sha1sum | cut -c1-40)
if [ "$(cat $U/.stamp 2>/dev/null)" != "$stamp" ]; then
  rm -rf $U && mkdir -p $U
  for aar in $T/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p $U/$name && unzip -q -o "$aar" -d $U/$name
    [ -f $U/$name/classes.jar ] && unzip -q -o $U/$name/classes.jar -d $T/classes -x 'META-INF/*' 2>/dev/null || true
    for jar in $U/$name/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
  done
  for aar in $T/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f $T/aars/main/$name.aar ] && continue
    mkdir -p $U/test-$name && unzip -q -o "$aar" -d $U/test-$name
    [ -f $U/test-$name/classes.jar ] && unzip -q -o $U/test-$name/classes.jar -d $T/test-classes -x 'META-INF/*' 2>/dev/null || true
  done
  # aapt v1 does not read some aapt2 syntax of the libraries' values.
  find $U -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g'
  # Every @+id/ the libraries use, declared once.
  mkdir -p $U/zz-ids/res/values
  { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' $U/*/res 2>/dev/null | sed 's#@+id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
    echo '</resources>'; } > $U/zz-ids/res/values/ids.xml
  echo "$stamp" > $U/.stamp
fi

# Resource folders: the app's first, then material, preference, appcompat, appcompat-resources, the rest.
order=(material- preference- appcompat-1 appcompat-resources-)
dirs=(-S src/main/res)
pkgs=()
add() {
  local d=$1
  [ -d $d/res ] || return 0
  case " ${dirs[*]} " in *" $d/res "*) return 0;; esac
  dirs+=(-S $d/res)
  local p
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
}
for o in "${order[@]}"; do for d in $U/$o*; do [ -d "$d" ] && add $d; done; done
for d in $U/*; do case $(basename $d) in test-*|zz-ids) ;; *) add $d;; esac; done
dirs+=(-S $U/zz-ids/res)
extra=$(IFS=:; echo "${pkgs[*]}")

# R_ONLY=dir: only write R into dir (build/check.sh).
if [ -n "${R_ONLY:-}" ]; then
  exec aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${dirs[@]}" \
    --extra-packages "$extra" -J "$R_ONLY"
fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK "${dirs[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lanleria.trawler
PROPS

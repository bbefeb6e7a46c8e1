#!/usr/bin/env bash
# Developer check: compiles ALL of src/main/java and stubs/android (ignoring the pom's exclude list) with
# javac into a temporary folder and prints javac's errors, optionally only those whose path contains $1.
# Needs one `mvn -B compile` (or `mvn -B generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt`) first.
set -uo pipefail
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
tmp=$(mktemp -d)
trap 'rm -rf $tmp' EXIT
mkdir -p $tmp/r $tmp/out
if ! R_ONLY=$tmp/r bash build/android-resources.sh > $tmp/aapt.log 2>&1; then
  echo "aapt failed:"; cat $tmp/aapt.log; exit 1
fi
cp=$(cat target/cp.txt):$(ls target/aar-unpacked/*/classes.jar target/aar-unpacked/*/libs/*.jar 2>/dev/null | grep -v '/test-' | tr '\n' ':')
find src/main/java stubs/android $tmp/r -name '*.java' > $tmp/files
javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 100000 -d $tmp/out -cp "$cp" @$tmp/files > $tmp/err 2>&1
rc=$?
if [ -n "${1:-}" ]; then
  awk -v pat="$1" '/^(\/|src\/|stubs\/).*\.java:[0-9]+: /{keep = index($0, pat) > 0} keep' $tmp/err
else
  cat $tmp/err
fi
echo "javac exit $rc; errors in all files: $(grep -cE '\.java:[0-9]+: error' $tmp/err)"

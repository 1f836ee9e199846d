#!/usr/bin/env bash
# Android AAR/resource step. Run by Maven (exec-maven-plugin, phase generate-sources) after
# dependency:copy-dependencies has copied every AAR file into target/aar/{main,test}/.
#  0. unzips each AAR into target/aar/{main,test}/<name>/ and patches aapt2-only resource syntax;
#  1. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping it into
#     target/classes (main AARs) or target/test-classes (test-only AARs, e.g. androidx.test:monitor);
#  2. runs Debian's aapt over app res + every AAR res dir: R.java for the app package and for every
#     AAR package whose classes use their own R (--extra-packages), and the resource apk for Robolectric,
#     with src/main/assets packed in (Robolectric reads assets only from that apk).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for c in aapt unzip; do command -v $c >/dev/null || { echo "need: apt-get install aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f "$FW" ] || { echo "need: apt-get install android-framework-res" >&2; exit 1; }
shopt -s nullglob

for a in $T/aar/main/*.aar $T/aar/test/*.aar; do
  d=${a%.aar}; [ -d "$d" ] && continue
  unzip -qo "$a" -d "$d"
  [ -d "$d/res" ] || continue
  # aapt2-only syntax that aapt (v1) rejects, rewritten in the unpacked copy:
  #  <id name="x"/> -> <item type="id" name="x"/>                          (lifecycle 2.3, savedstate 1.1)
  #  format="..." on an android: attr inside declare-styleable -> dropped  (constraintlayout 2.0)
  #  forward id refs in layouts/xml, @id/x before @+id/x -> @+id/x          (material 1.4)
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
done

for d in $T/aar/main/*/; do for j in "$d"classes.jar "$d"libs/*.jar; do unzip -qo "$j" -d $T/classes; done; done
for d in $T/aar/test/*/; do for j in "$d"classes.jar "$d"libs/*.jar; do unzip -qo "$j" -d $T/test-classes; done; done

S_ARGS=(-S src/main/res)   # first -S wins on a name clash: app before libraries
PKGS=()
for d in $T/aar/main/*/; do
  if [ -d "$d/res" ]; then S_ARGS+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # an R class is needed for every AAR package whose code references <package>.R
  refs=$( [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -ac "${p//.//}/R\\$" || true)
  if [ "${refs:-0}" -gt 0 ]; then PKGS+=("$p"); fi
done
mkdir -p $T/generated-sources/r $T/aapt
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FW" "${S_ARGS[@]}" \
  -J $T/generated-sources/r -F $T/aapt/resources.ap_ -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
echo "android-res: ${#PKGS[@]} library R packages: ${PKGS[*]}"

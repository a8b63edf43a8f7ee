#!/usr/bin/env bash
# Links the app's resources with those of the AARs (Debian's aapt), makes R for the app and for
# each library package, and unpacks the AARs' classes into target/classes (on the class path).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Kotlin does not compile incrementally here: compiled classes left from an earlier build would only go stale.
rm -rf $T/aar-unpacked $T/generated-sources/r $T/r-tmp $T/classes $T/kotlin-classes $T/test-classes
mkdir -p $T/aar-unpacked $T/generated-sources/r $T/r-tmp $T/classes $T/test-classes/com/android/tools
res_args=()
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Library resource copies that Debian's aapt (API 29) cannot read as they are.
python3 - "$T/aar-unpacked" <<'PY'
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        if not f.endswith('.xml') or '/res/' not in root + '/':
            continue
        p = os.path.join(root, f)
        s = open(p, encoding='utf-8').read()
        t = s.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'(<attr\s+)format="[^"]*"\s+(name="android:[^"]+")', r'\1\2', t)
        t = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', t)
        if '/layout' in root:
            t = re.sub(r'="@id/', '="@+id/', t)
        if t != s:
            open(p, 'w', encoding='utf-8').write(t)
PY
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  --auto-add-overlay -I "$FRAMEWORK" -F $T/resources.ap_ -J $T/r-tmp
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
for pkg in "$app" $(printf '%s\n' "${packages[@]}" | sort -u); do
  out=$T/generated-sources/r/${pkg//.//}
  mkdir -p "$out"
  sed "s/^package .*;/package $pkg;/" $T/r-tmp/R.java > "$out/R.java"
done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$app
PROPS

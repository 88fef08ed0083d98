#!/usr/bin/env bash
# The Android build steps Maven lacks: puts the AARs' classes on the class path and compiles the
# resources (the app's and the AARs') with aapt into target/resources.ap_ and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aars/res $t/generated-sources/aapt
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aars/res $t/generated-sources/aapt

unpack() { # aar, classes folder
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  echo "$tmp"
}

resdirs=() packages=()
for aar in $t/aars/main/*.aar; do
  tmp=$(unpack "$aar" $t/classes)
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    res=$t/aars/res/$(basename "$aar" .aar)
    mv "$tmp/res" "$res"
    # aapt v1 reads neither aapt2's <id name=".."/> nor an attribute that API 29 lacks.
    find "$res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    resdirs+=(-S "$res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  rm -rf "$tmp"
done
for aar in $t/aars/test/*.aar; do # those of the tests alone
  if [ -f "$aar" ] && [ ! -f "$t/aars/main/${aar##*/}" ]; then rm -rf "$(unpack "$aar" $t/test-classes)"; fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/aapt -F $t/resources.ap_
# The app's own R.java is hand-written and stays; aapt's copy is dropped.
rm -f $t/generated-sources/aapt/uk/cyvirel/seclosures/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=uk.cyvirel.seclosures
EOF

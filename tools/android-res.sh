#!/usr/bin/env bash
# Compiles the resources of every unpacked AAR (target/aar/{main,test}/NAME/res) plus the test
# manifest into one resource APK for Robolectric, and writes the R.java of every library package
# that has resources (same ids as the APK), the way AGP does for unit tests with
# includeAndroidResources. Needs Debian's aapt and android-framework-res.
# Usage: android-res.sh TARGET_DIR MANIFEST APP_RES  (run by the pom in process-test-resources)
set -euo pipefail
target=$1 manifest=$2 app_res=$3
framework=/usr/share/android-framework-res/framework-res.apk
apk=$target/resources.ap_ gen=$target/generated-test-sources/r work=$target/android-res

# up to date? (the APK is newer than the manifest and every unpacked AAR)
if [[ -f $apk && $apk -nt $manifest && -z $(find "$target/aar" -maxdepth 2 -newer "$apk" -print -quit)
      && -z $(find "$app_res" -newer "$apk" -print -quit) ]]; then
  echo "android-res: $apk is up to date"; exit 0
fi
command -v aapt >/dev/null && [[ -f $framework ]] || {
  echo "android-res: needs aapt and $framework: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$work" "$gen"; mkdir -p "$work" "$gen"
# the app's own res/ first: it overlays the libraries' resources
res_args=(-S "$app_res") packages=()
for d in "$target"/aar/main/* "$target"/aar/test/*; do
  [[ -f $d/AndroidManifest.xml ]] || continue
  name=${d##*/}
  if [[ -d $d/res && -n $(ls -A "$d/res") ]]; then
    cp -r "$d/res" "$work/$name"; res_args+=(-S "$work/$name")
  fi
  # R classes only for libraries that have resource symbols
  if [[ -s $d/R.txt ]]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt 1 (Android 10) lacks two things that newer AARs use: the <id name=".."/> shorthand of aapt2,
# and android:lStar (API 31), which framework-res of API 29 does not define.
find "$work" -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
find "$work" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$framework" "${res_args[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$apk"
echo "android-res: $(( ${#res_args[@]} / 2 )) res dirs, ${#packages[@]} R packages -> $apk"

#!/bin/bash
# Compile app res + every AAR's res with Debian's aapt (API 29 framework-res); R.java for the app
# package and every AAR package; resources.ap_ and test_config.properties for Robolectric.
# usage: gen-res.sh <basedir> <build dir> <test-classes dir>
set -euo pipefail
BASE=$1; T=$2; TC=$3
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
STAGE=$T/res-staging; GEN=$T/generated-sources/r; OUT=$T/res-out
rm -rf $STAGE $GEN $OUT; mkdir -p $STAGE $GEN $OUT $TC/com/android/tools
RES=(); PKGS=()
for d in $T/aars/*/; do n=$(basename $d)
  if [ -d $d/res ] && [ -n "$(find $d/res -type f | head -1)" ]; then cp -r $d/res $STAGE/$n; RES+=(-S $STAGE/$n); fi
  if [ -s $d/R.txt ]; then PKGS+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)); fi
done
# aapt2-only syntax -> aapt1
grep -rlE '<id name=' $STAGE | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
# android:lStar (API 31) is unknown to API 29 framework-res: drop it here, put it back into R.java below
LSTAR_STYLEABLES=$(grep -rl '<attr name="android:lStar"/>' $STAGE | xargs -r awk '/<declare-styleable/{match($0,/name="[^"]+"/);s=substr($0,RSTART+6,RLENGTH-7)} /<attr name="android:lStar"\/>/{print s}' | sort -u | paste -sd,)
grep -rl 'android:lStar' $STAGE | xargs -r sed -i -E '/<attr name="android:lStar"\/>/d; s/ android:lStar="[^"]*"//g'
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M $BASE/src/main/AndroidManifest.xml -S $BASE/src/main/res "${RES[@]}" \
  -I $FW -J $GEN -F $OUT/resources.ap_ --custom-package resources --extra-packages "$EXTRA"
[ -n "$LSTAR_STYLEABLES" ] && python3 $BASE/build/patch_r_lstar.py $GEN "$LSTAR_STYLEABLES"
mkdir -p $OUT/assets
cat > $TC/com/android/tools/test_config.properties <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_resources=$BASE/src/main/res
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.valvino.messenger
P
echo "gen-res: $(find $GEN -name R.java | wc -l) R.java, lStar patched in: ${LSTAR_STYLEABLES:-none}"

#!/usr/bin/env bash
# Android library and resource step of the Maven build (exec-maven-plugin, generate-sources),
# after dependency:copy has put the AAR and apklib files into target/android-deps. It unpacks
# them, puts ActionBarSherlock's classes into target/classes and androidx.test:monitor's into
# target/test-libs, gathers the apklib sources, fetches the FusionCharts scripts of the report
# page from npm, and runs aapt: R for the app and library packages and the resource apk that
# Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail

BASEDIR="$(cd "$(dirname "$0")" && pwd)"
T="$BASEDIR/target"
DEPS="$T/android-deps"
UNP="$T/unpacked"
STAGE="$T/android-stage"
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "build-res.sh: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "build-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

extract() { mkdir -p "$2"; unzip -qo "$1" -d "$2"; }

sync_tree() { # make $2 equal to $1, rewriting only files whose content differs
  mkdir -p "$2"
  (cd "$1" && find . -type f) | while IFS= read -r f; do
    cmp -s "$1/$f" "$2/$f" || { mkdir -p "$(dirname "$2/$f")"; cp "$1/$f" "$2/$f"; }
  done
  (cd "$2" && find . -type f) | while IFS= read -r f; do [ -f "$1/$f" ] || rm -f "$2/$f"; done
}

rm -rf "$UNP" "$STAGE"
mkdir -p "$UNP" "$STAGE/r" "$STAGE/apklib" "$STAGE/assets" "$T/test-libs" "$T/classes"

extract "$DEPS/actionbarsherlock.aar"         "$UNP/actionbarsherlock"
extract "$DEPS/monitor.aar"                   "$UNP/androidx-monitor"
extract "$DEPS/pulltorefresh.apklib"          "$UNP/pulltorefresh"
extract "$DEPS/viewpagerindicator.apklib"     "$UNP/viewpagerindicator"
extract "$DEPS/actionbarpulltorefresh.apklib" "$UNP/abptr"

stamp="$T/classes/.actionbarsherlock.stamp"
if [ ! -f "$stamp" ] || [ "$DEPS/actionbarsherlock.aar" -nt "$stamp" ]; then
  extract "$UNP/actionbarsherlock/classes.jar" "$T/classes"
  rm -rf "$T/classes/META-INF"
  touch "$stamp"
fi
cmp -s "$UNP/androidx-monitor/classes.jar" "$T/test-libs/androidx-test-monitor.jar" \
  || cp "$UNP/androidx-monitor/classes.jar" "$T/test-libs/androidx-test-monitor.jar"

for lib in pulltorefresh viewpagerindicator abptr; do
  cp -r "$UNP/$lib/src/." "$STAGE/apklib/"
done
# android-all is a full jar, so its hidden LinearLayout.hasDividerBeforeChildAt clashes with
# IcsLinearLayout's private helper of the same name: rename the helper.
sed -i 's/\bhasDividerBeforeChildAt\b/vpiHasDividerBeforeChildAt/g' \
  "$STAGE/apklib/com/viewpagerindicator/IcsLinearLayout.java"
# ActionBar-PullToRefresh 0.5 moves the decor view's children by index while removing them,
# which skips every second child: a decor view of SDK 35 has more than one. Take the first each time.
sed -i 's/View child = systemDecorView.getChildAt(i);/View child = systemDecorView.getChildAt(0);/' \
  "$STAGE/apklib/uk/co/senab/actionbarpulltorefresh/library/PullToRefreshAttacher.java"

# The report page loads FusionCharts.js from the assets: npm's fusioncharts 3.12.2, not committed
FC="$T/fusioncharts"
if [ ! -f "$FC/package/fusioncharts.charts.js" ]; then
  mkdir -p "$FC"
  (cd "$FC" && npm pack --silent fusioncharts@3.12.2 >/dev/null && tar xzf fusioncharts-3.12.2.tgz \
    package/fusioncharts.js package/fusioncharts.charts.js)
fi
cp -r "$BASEDIR/assets/." "$STAGE/assets/"
cp "$FC/package/fusioncharts.js" "$STAGE/assets/FusionCharts.js"
cp "$FC/package/fusioncharts.charts.js" "$STAGE/assets/"

# (PNG crunching stays on, so nine-patches are compiled)
if ! aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/AndroidManifest.xml" -A "$STAGE/assets" \
  -S "$BASEDIR/res" \
  -S "$UNP/actionbarsherlock/res" \
  -S "$UNP/pulltorefresh/res" \
  -S "$UNP/viewpagerindicator/res" \
  -S "$UNP/abptr/res" \
  -I "$FRAMEWORK_RES" \
  --extra-packages com.actionbarsherlock:com.handmark.pulltorefresh.library:com.viewpagerindicator:uk.co.senab.actionbarpulltorefresh.library \
  -J "$STAGE/r" \
  -F "$T/resources.ap_" >"$T/aapt.log" 2>&1; then
  cat "$T/aapt.log" >&2; exit 1
fi
grep -v 'iCCP: known incorrect sRGB profile' "$T/aapt.log" >&2 || true

sync_tree "$STAGE/r"      "$T/generated-sources/r"
sync_tree "$STAGE/apklib" "$T/generated-sources/apklib"

#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res/ kept per AAR),
# then compiles src/main/res with Debian's aapt into R classes and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${BUILD_DIR:-target}
AARS=${AARS:-$T/aars}
mkdir -p $T/classes $T/generated-sources/r $T/aar-res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
res_args=() res_dirs=() pkgs=(app com.bramevel.ui)
for aar in $AARS/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*'; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res"); res_dirs+=("$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# AIDL interfaces (src/main/aidl) to Java with Debian's aidl; the platform parcelables they use are
# declared under src/main/aidl/android (this machine has no framework.aidl).
if [ -d src/main/aidl/com ]; then
  mkdir -p $T/generated-sources/aidl
  aidl --lang=java -I src/main/aidl -o $T/generated-sources/aidl $(find src/main/aidl/com -name '*.aidl')
fi
# Stand-in native libraries (stubs/native/NAME.c -> libNAME.so) for the tests' java.library.path.
if ls stubs/native/*.c >/dev/null 2>&1; then
  mkdir -p $T/jni
  JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
  for c in stubs/native/*.c; do
    gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o $T/jni/lib$(basename "$c" .c).so "$c"
  done
fi
python3 build/public_ids.py "${res_dirs[@]}"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

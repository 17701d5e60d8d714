#!/usr/bin/env bash
# Build steps Maven runs through maven-antrun (see pom.xml):
#   resources  unpack the AARs, make their resources readable by aapt v1, run aapt (R.java and target/app.ap_)
#   main       compile src/main/java and stubs/ (kotlinc 1.7.22 with kotlin-android-extensions, then javac)
#   tests      compile src/test/java
# CP is the Maven classpath and KCP the compiler's, both passed in by the pom.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

sources() { # $1: extension; the remaining arguments: folders
  local ext=$1; shift
  find "$@" -name "*.$ext" 2>/dev/null | sort
}

resources() {
  rm -rf $T/aar-unpacked $T/aar-classes $T/aar-res $T/generated-sources/r
  mkdir -p $T/aar-unpacked $T/aar-classes/main $T/aar-classes/test $T/aar-res/ids/values $T/generated-sources/r
  local aar name d scope jar res=() packages=()
  for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    d=$T/aar-unpacked/$name
    unzip -qo "$aar" -d "$d"
    scope=test; [[ -e $T/aar/main/$name.aar ]] && scope=main
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [[ -e $jar ]] && unzip -qo "$jar" -d $T/aar-classes/$scope
    done
    if [[ $scope == main && -d $d/res ]]; then
      res+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  # aapt v1 and the API 29 framework can't read some aapt2-era resources: rewrite them.
  find $T/aar-unpacked/*/res -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
  find $T/aar-unpacked/*/res -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]+)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%)</dimen>#<item type="dimen" name="\1">\2</item>#g' {} +
  # Ids that library layouts reference before declaring them.
  local declared
  declared=$(grep -rhoE '<item type="id" name="[^"]+"' $T/aar-unpacked/*/res src/main/res 2>/dev/null | sed -E 's/.*name="([^"]+)"/\1/' | sort -u)
  {
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -rhoE '"@id/[A-Za-z0-9_]+"' $T/aar-unpacked/*/res | sed -E 's#"@id/(.*)"#\1#' | sort -u \
      | comm -23 - <(echo "$declared") | sed -E 's#.*#  <item type="id" name="&"/>#'
    echo '</resources>'
  } > $T/aar-res/ids/values/ids.xml
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res[@]}" -S $T/aar-res/ids \
    --custom-package com.alrevo.medreminder --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $T/generated-sources/r -F $T/app.ap_
  # The project keeps its own Manifest.java, with the permissions the manifest declares.
  find $T/generated-sources/r -name Manifest.java -delete
}

kotlinc() { # $1: output folder, $2: classpath; then the sources
  local out=$1 cp=$2 ext
  shift 2
  ext=$(tr : '\n' <<<"$KCP" | grep '/kotlin-android-extensions-[0-9.]*\.jar$')
  mkdir -p "$out"
  java -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -nowarn -no-stdlib -no-reflect -jvm-target 1.8 \
    -Xnullability-annotations=@android.annotation:warn -Xskip-metadata-version-check \
    -Xplugin="$ext" -P plugin:org.jetbrains.kotlin.android:package=com.alrevo.medreminder \
    -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
    -classpath "$cp" -d "$out" "$@"
}

main() {
  local cp kt java
  cp=$(tr : '\n' <<<"$CP" | grep -v '\.aar$' | paste -sd:):$T/aar-classes/main
  mapfile -t kt < <(sources kt src/main/java stubs)
  mapfile -t java < <(sources java src/main/java stubs $T/generated-sources/r)
  rm -rf $T/classes
  kotlinc $T/classes "$cp" "${kt[@]}" "${java[@]}"
  javac -nowarn -encoding UTF-8 -source 8 -target 8 -Xlint:-options -d $T/classes -cp "$T/classes:$cp" "${java[@]}"
}

tests() {
  local cp kt
  # test-parameter-injector crashes kotlinc 1.7; it stays on surefire's classpath.
  cp=$(tr : '\n' <<<"$CP" | grep -v '\.aar$' | grep -v test-parameter-injector | paste -sd:):$T/aar-classes/main:$T/aar-classes/test
  mapfile -t kt < <(sources kt src/test/java)
  [[ ${#kt[@]} -gt 0 ]] || return 0
  kotlinc $T/test-classes "$cp" "${kt[@]}"
}

"$1"

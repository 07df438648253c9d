#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies put every AAR in
#   target/aar/<scope>/<groupId>.<artifactId>.aar
# 0. rewrites the support-library AARs of deps/jetify.txt to androidx (tools/Jetify.java, Jetifier's own library)
# 1. unzips each AAR to target/aar/x/<name>/ and its classes.jar + libs/*.jar into target/classes
#    (test-scope AARs into target/test-classes): so javac, kotlinc and surefire all see them with no extra config
# 2. copies each library's res/ to target/android/res/<name>/ and filters it so that Debian's aapt (v1, API 29
#    framework) links it (filter_res below: every edit is listed there)
# 3. aapt package: app res + test res + library res as overlays -> target/generated-sources/r/<app pkg>/R.java,
#    target/android/R.txt and target/resources.ap_ (the binary resources Robolectric loads)
# 4. one R.java per library package, holding the symbols of that library's R.txt with the ids of this link
#    (what AGP does; aapt's --extra-packages would write the whole table into every package: 260 MB of source)
# usage: android-res.sh BASEDIR BUILD_DIR APP_PACKAGE
set -eu
BASE=$1; T=$2; APP_PKG=$3
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
LOCK=$BASE/deps/deps.lock
X=$T/aar/x; A=$T/android; GEN=$T/generated-sources/r
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$X" "$A" "$GEN" "$T/classes" "$T/test-classes"

# ---- 0. Jetifier for the support-library AARs named in deps/jetify.txt (target/aar/jetified/<name>.aar)
JET=$T/aar/jetified; mkdir -p "$JET"
for n in $(grep -v '^#' "$BASE/deps/jetify.txt" 2>/dev/null); do
  f=$T/aar/compile/$n.aar
  [ -f "$f" ] || { echo "jetify: $f not found" >&2; exit 1; }
  if [ ! -f "$JET/$n.aar" ] || [ "$f" -nt "$JET/$n.aar" ]; then
    java -cp "$T/jetifier/*" "$BASE/tools/Jetify.java" "$f" "$JET/$n.aar" 2>/dev/null
  fi
done

# ---- 1. unpack AARs, classes onto the class path (skipped when the .aar is older than its stamp)
for scope in compile test; do
  [ -d "$T/aar/$scope" ] || continue
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for f in "$T/aar/$scope"/*.aar; do
    n=$(basename "$f" .aar); d=$X/$n
    [ -f "$JET/$n.aar" ] && f=$JET/$n.aar
    if [ ! -f "$d/.stamp" ] || [ "$f" -nt "$d/.stamp" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"; touch "$d/.stamp"
    fi
    if [ ! -f "$out/.aar-$n" ] || [ "$d/.stamp" -nt "$out/.aar-$n" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$out"
      done
      rm -rf "$out/module-info.class" "$out/META-INF/versions" "$out/META-INF/MANIFEST.MF"
      touch "$out/.aar-$n"
    fi
  done
done

# ---- 2. library res, filtered for aapt v1
FW_ATTRS=$A/framework-attrs.txt
[ -s "$FW_ATTRS" ] || "$AAPT" dump resources "$FW" 2>/dev/null \
  | grep -oE 'spec resource 0x0101[0-9a-f]+ android:attr/[A-Za-z0-9_]+' | sed 's#.*/##' | sort -u > "$FW_ATTRS"

filter_res() {   # $1: a copy of one AAR's res/ (edited in place)
  local R=$1 d v f a unknown files macros
  # a) qualifier dirs for API 30+ (only material's color-v31/ and values-v31/ here): they name android: colors
  #    and attributes that the API-29 framework-res lacks (system_neutral1_600, lStar)
  for d in "$R"/*/; do d=${d%/}; v=$(basename "$d" | grep -oE -- '-v[0-9]+' | tr -dc 0-9 || true)
    if [ -n "$v" ] && [ "$v" -ge 30 ]; then rm -rf "$d"; fi; done
  # b) layouts that reference an id before the @+id that declares it: aapt v1 wants @+id there
  grep -rlE '"@id/' "$R"/layout* 2>/dev/null | xargs -r sed -i 's#"@id/#"@+id/#g'
  # c) android: attributes API 29 does not define (androidx.core: <attr name="android:lStar"/> in
  #    ColorStateListItem) become a local attr android_lStar: the styleable keeps its index field
  #    R.styleable.ColorStateListItem_android_lStar, which androidx.core's code reads
  unknown=$(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "$R" | sed -E 's/.*android:([^"]+)"/\1/' | sort -u | comm -23 - "$FW_ATTRS" || true)
  for a in $unknown; do
    grep -rl "name=\"android:$a\"" "$R" | xargs -r sed -E -i \
      -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"float|integer|boolean|reference|string|color|dimension|fraction\"/>#" \
      -e "/<item name=\"android:$a\">[^<]*<\/item>/d"
  done
  files=$(grep -rlE '<id |<macro |@macro/|<attr [^>]*name="android:|%</dimen>' "$R" || true)
  [ -z "$files" ] && return 0
  macros=$(mktemp)
  # d) aapt2 <macro name="x">?attr/y</macro> (material 1.6+): every @macro/x is replaced by its value
  grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$R" \
    | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1([^a-z0-9_])|\2\\1|g#' > "$macros" || true
  for f in $files; do
    sed -E -i \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<macro name=/d' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
      -f "$macros" "$f"
  done
  rm -f "$macros"
  # e) (in the sed above) <id name=x/> -> <item type="id" name=x/>; format= dropped from <attr name="android:..">
  #    re-declarations (constraintlayout: android:translationX/Y/Z); <dimen>30%</dimen> -> <item type="dimen">
}

stamp=$A/.res-stamp
newest=$(ls -t "$LOCK" "$X"/*/.stamp "$BASE"/tools/android-res.sh 2>/dev/null | head -1)
if [ ! -f "$stamp" ] || [ "$newest" -nt "$stamp" ]; then
  rm -rf "$A/res"; mkdir -p "$A/res"
  while IFS=: read -r g a v t; do
    [ "$t" = aar ] && [ -d "$X/$g.$a/res" ] || continue
    cp -r "$X/$g.$a/res" "$A/res/$g.$a"; filter_res "$A/res/$g.$a"
  done < "$LOCK"
  touch "$stamp"
fi

# ---- 3. aapt: app (and test) res first, then the libraries in dependency order (dependents first)
S=()
[ -d "$BASE/src/test/res" ] && S+=(-S "$BASE/src/test/res")     # test-only resources
[ -d "$BASE/src/main/res" ] && S+=(-S "$BASE/src/main/res")
while IFS=: read -r g a v t; do [ -d "$A/res/$g.$a" ] && S+=(-S "$A/res/$g.$a"); done < "$LOCK"
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${S[@]}" "${ASSETS[@]}" \
  -J "$GEN" --output-text-symbols "$A" -F "$T/resources.ap_"

# ---- 4. library R classes from the library's R.txt and this link's ids
pkgs=$A/lib-packages.txt; : > "$pkgs"
while IFS=: read -r g a v t; do
  [ "$t" = aar ] && [ -f "$X/$g.$a/R.txt" ] && [ -s "$X/$g.$a/R.txt" ] || continue
  p=$(grep -oE 'package="[^"]+"' "$X/$g.$a/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && echo "$p $X/$g.$a/R.txt" >> "$pkgs"
done < "$LOCK"
for p in $(cut -d' ' -f1 "$pkgs" | sort -u); do
  dir=$GEN/$(echo "$p" | tr . /); mkdir -p "$dir"
  awk -v pkg="$p" '
    FNR == NR { if ($1 == "int" || $1 == "int[]") want[$2 " " $3] = 1; next }   # the library R.txt files
    ($2 " " $3) in want {                                                  # the full R.txt of this link
      type = $2; name = $3; line = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line)
      if ($1 == "int[]") { gsub(/[{}]/, "", line); decl = "public static final int[] " name " = {" line "};" }
      else decl = "public static final int " name " = " line ";"
      body[type] = body[type] "    " decl "\n"; found[type " " name] = 1
    }
    END {
      print "package " pkg ";\n/** Generated by tools/android-res.sh from the library R.txt and this app'"'"'s link. */"
      print "public final class R {\n  private R() {}"
      for (k in want) if (!(k in found)) { split(k, kk, " "); missing++ }
      for (t in body) print "  public static final class " t " {\n    private " t "() {}\n" body[t] "  }"
      print "}"
      if (missing) printf "%s: %d symbols of the library R.txt are not in this link (left out)\n", pkg, missing > "/dev/stderr"
    }' $(grep "^$p " "$pkgs" | cut -d' ' -f2) "$A/R.txt" > "$dir/R.java"
done
echo "android-res: $(wc -l < "$A/R.txt") symbols, $(cut -d' ' -f1 "$pkgs" | sort -u | wc -l) library R classes, $(du -h "$T/resources.ap_" | cut -f1) resources.ap_"

#!/usr/bin/env bash
# Kharch Log's resource step, called by maven-antrun-plugin in generate-sources (see pom.xml).
# 1. Unzips every AAR that maven-dependency-plugin:list wrote to target/aars.list
#    (compile+runtime scopes) and target/aars-test.list (test scope) into
#    target/aars/<group>.<artifact>-<version>/ and target/aars-test/..., one folder each,
#    and rewrites the few aapt2-only forms in their res/ that aapt v1 rejects.
# 2. Compiles the app's res/ plus every AAR's res/ with aapt (v1) against the framework
#    resources ($ANDROID_FRAMEWORK_RES), writes R.java for every library package
#    (non-final ids) and the resource APK that Robolectric loads (target/resources.ap_).
# The app's own R.java is NOT kept: the committed src/main/java/<pkg>/R.java is used
# (src/main/res/values/public.xml pins the ids it holds). The build fails when a constant of the
# committed R.java differs from the id aapt gives it; constants naming a resource this version
# does not define (no job uses it) are left alone.
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
OUT=target/generated-sources/r

# "   group:artifact:aar:version:scope:/abs/path.aar" -> "group.artifact-version /abs/path.aar"
read_list() { [ -f "$1" ] || return 0; sed -n 's/^ *\([^: ]*\):\([^:]*\):aar:\([^:]*\):[a-z]*:\(.*\.aar\).*$/\1.\2-\3 \4/p' "$1"; }

# AAR res/ is written for aapt2; rewrite the few forms aapt v1 rejects:
#  <id name="x"/>                        -> <item type="id" name="x"/>
#  <attr name="android:x" format="..."/>  -> <attr name="android:x"/>  (aapt v1: "already defined")
#  <dimen name="x">30%</dimen>            -> <item type="dimen" name="x" format="fraction">30%</item>
#  "@id/x" in layouts etc.                -> "@+id/x" (aapt v1 takes no forward reference)
#  <macro name="m">v</macro> (material >= 1.9): inline every @macro/m, drop the macros
fix_res() {
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r perl -0pi -e '
    s{<id(\s+name="[^"]*")\s*/>}{<item type="id"$1/>}g;
    s{<id(\s+name="[^"]*")\s*>\s*</id>}{<item type="id"$1/>}g;
    s{(<attr\b[^>]*>)}{ my $t=$1; $t=~s/\s+format="[^"]*"//g if $t=~/name="android:/; $t }ge;
    s{<dimen(\s+name="[^"]*")\s*>\s*(-?[0-9.]+%p?)\s*</dimen>}{<item type="dimen"$1 format="fraction">$2</item>}g;
  '
  find "$1/res" -name '*.xml' -type f ! -path '*/values*/*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
  if grep -rqs '<macro ' "$1/res"; then
    find "$1/res" -name '*.xml' -type f -print0 | xargs -0 perl -0 -e '
      my %m; my @f = @ARGV; local $/;
      for my $f (@f) { open my $h, "<", $f or die; my $t = <$h>;
        while ($t =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs) { $m{$1} = $2; } }
      for (1..5) { for my $k (keys %m) { $m{$k} =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge; } }
      for my $f (@f) { open my $h, "<", $f or die; my $t = <$h>; my $o = $t;
        $t =~ s{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}gs;
        $t =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge;
        if ($t ne $o) { open my $w, ">", $f or die; print $w $t; } }'
  fi
}

# $1 = list file, $2 = folder to unpack into, $3 = classes folder to wipe when the set changes
unpack() {
  mkdir -p "$2"
  local want; want=$(read_list "$1")
  if [ "$want" != "$(cat "$2/.list" 2>/dev/null)" ]; then
    rm -rf "$3"   # other AAR versions than last time: drop their unzipped classes
    for d in "$2"/*/; do
      [ -d "$d" ] || continue
      n=$(basename "$d"); grep -q "^$n " <<<"$want" || rm -rf "$d"
    done
  fi
  while read -r name aar; do
    [ -n "$name" ] || continue
    d="$2/$name"
    if [ ! -f "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"
      if command -v unzip >/dev/null; then unzip -q -o "$aar" -d "$d"
      else (cd "$d" && jar xf "$aar"); fi
      fix_res "$d"
      touch "$d/.unpacked"
    fi
  done <<<"$want"
  printf '%s' "$want" > "$2/.list"
}
unpack target/aars.list target/aars target/classes
unpack target/aars-test.list target/aars-test target/test-classes

manifest_pkg() { grep -o 'package="[^"]*"' "$1" | head -n1 | cut -d'"' -f2; }

APP_PKG=$(manifest_pkg src/main/AndroidManifest.xml)
res_args=(-S src/main/res)   # first -S wins; then the AARs in Maven's dependency order
pkgs=()
while read -r name aar; do
  d=target/aars/$name
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(manifest_pkg "$d/AndroidManifest.xml")
  if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then pkgs+=("$p"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
done <<<"$(read_list target/aars.list)"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# nothing to do when the AARs, res/, the manifest, the framework and this script are unchanged
SIG=target/aapt.signature
APP_R_SRC="src/main/java/${APP_PKG//.//}/R.java"
sig=$( { echo "$FRAMEWORK"; read_list target/aars.list; cat "$0"; cat "$APP_R_SRC" 2>/dev/null;
         find src/main/res src/main/AndroidManifest.xml -type f -printf '%p %s %T@\n' | sort; } | sha1sum)
if [ -f "$SIG" ] && [ "$(cat "$SIG")" = "$sig" ] && [ -f target/resources.ap_ ] && [ -d "$OUT" ]; then
  echo "aapt.sh: resources up to date"; exit 0
fi
rm -f "$SIG"

rm -rf "$OUT"; mkdir -p "$OUT"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" \
  "${res_args[@]}" \
  -J "$OUT" \
  --extra-packages "$extra" \
  -F target/resources.ap_

# keep only the libraries' R classes; the app compiles its committed R.java, so first check
# that every id it holds is the one aapt assigned (public.xml pins them)
APP_R_GEN="$OUT/${APP_PKG//.//}/R.java"
if [ -f "$APP_R_SRC" ]; then
  perl -e '
    sub ids { my ($f) = @_; open my $h, "<", $f or die "$f: $!"; my ($c, %m);
      while (<$h>) { $c = $1 if /\bclass\s+(\w+)\s*\{/;
        $m{"$c.$1"} = lc $2 if /\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)\s*;/; } %m }
    my %gen = ids($ARGV[0]); my %src = ids($ARGV[1]); my $bad = 0;
    for my $k (sort keys %src) {
      next if !defined $gen{$k} || $gen{$k} eq $src{$k};
      printf STDERR "aapt.sh: %s R.%s = %s, but aapt assigned %s (pin it in res/values/public.xml)\n",
        $ARGV[1], $k, $src{$k}, $gen{$k}; $bad = 1; }
    exit $bad;' "$APP_R_GEN" "$APP_R_SRC" || { rm -f "$SIG"; exit 1; }
fi
rm -f "$APP_R_GEN"
# drop aapt's javadoc (90 MB -> 16 MB of source for ~45 packages)
find "$OUT" -name R.java -print0 | xargs -0 -r perl -0pi -e 's{/\*.*?\*/\s*}{}gs'
echo "$sig" > "$SIG"

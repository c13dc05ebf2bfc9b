#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
# AAR classes into target/classes (test-only AARs into target/test-classes), resources compiled and
# linked with Debian's aapt2, the app's R and one R per AAR package, and Robolectric's test_config.
set -euo pipefail
cd "${1:-.}"
t=${2:-target}
a=$t/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $a/aar $a/flat $a/syms $a/test-config/com/android/tools $t/classes $t/test-classes $t/generated-sources/r

# unpack an AAR and its jars; $2 is where its classes go
unpack() {
    local f=$1 classes=$2 name d
    name=$(basename "$f" .aar); d=$a/aar/$name
    if [ ! -e "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
        rm -rf "$d"; mkdir -p "$d"
        unzip -q -o "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -q -o "$j" -d "$classes" -x 'module-info.class' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*/module-info.class' 2>&1 | { grep -v 'excluded filename not matched' >&2 || true; }
        done
        if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            aapt2 compile --dir "$d/res" -o "$a/flat/$name.flata"
        fi
        touch "$d/.done"
    fi
}

libs=()
for f in $a/aar-files/main/*.aar; do
    [ -e "$f" ] || continue
    unpack "$f" $t/classes
    name=$(basename "$f" .aar)
    [ -f "$a/flat/$name.flata" ] && libs+=(-R "$a/flat/$name.flata")
done
for f in $a/aar-files/test/*.aar; do
    [ -e "$f" ] || continue
    [ -e "$a/aar-files/main/$(basename "$f")" ] && continue
    unpack "$f" $t/test-classes
done

# the app's own resources, linked over the libraries'
rm -f $a/flat/app.flata
aapt2 compile --dir src/main/res -o $a/flat/app.flata
rm -rf $t/generated-sources/r/*
aapt2 link -o $a/resources.ap_ -I $framework --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    "${libs[@]}" -R $a/flat/app.flata --java $t/generated-sources/r --output-text-symbols $a/R.txt

# one R per AAR package: that AAR's own symbols, with the linked ids (not final, as in a library)
rm -f $a/syms/*
for d in $a/aar/*/; do
    [ -s "$d/R.txt" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    cat "$d/R.txt" >> "$a/syms/$pkg"
done
for s in $a/syms/*; do
    [ -e "$s" ] || continue
    pkg=$(basename "$s")
    [ "$pkg" = com.ralvelia.bunny.tilemedia ] && continue
    out=$t/generated-sources/r/${pkg//.//}
    mkdir -p "$out"
    sort -u "$s" | awk -v pkg="$pkg" '
        NR == FNR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; typ[k] = $1; next }
        { k = $2 " " $3; if (!(k in val) || seen[k]++) next
          out[$2] = out[$2] "        public static " typ[k] " " $3 " = " val[k] ";\n" }
        END { print "package " pkg ";\n\npublic final class R {"
              for (t in out) printf "    public static final class %s {\n%s    }\n", t, out[t]
              print "}" }' $a/R.txt - > "$out/R.java"
done

cat > $a/test-config/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$a/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ralvelia.bunny.tilemedia
EOF

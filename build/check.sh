#!/bin/bash
# Compiles every source (src/main/java, stubs, the app's R from src/main/res) into a private folder and
# prints javac's errors; for checking work in progress beside a Maven build. Usage: build/check.sh OUTDIR [files...]
# Needs one `mvn test-compile` first (AAR classes in target/classes, class path in target/cp.txt:
# mvn dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test).
out=${1:-/tmp/check}; shift
rm -rf "$out"; mkdir -p "$out/gen" "$out/classes"
aapt package -f -m -J "$out/gen" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.apk" || exit 1
if [ $# -gt 0 ]; then files=("$@"); else mapfile -t files < <(find src/main/java stubs -name '*.java' 2>/dev/null); fi
find "$out/gen" target/generated-sources/aar-r -name '*.java' > "$out/gen.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -d "$out/classes" \
  -cp "target/classes:$(cat target/cp.txt)" "${files[@]}" @"$out/gen.txt" 2> "$out/errors.txt"
echo "javac rc=$? errors: $(grep -c ': error:' "$out/errors.txt")"
grep ': error:' "$out/errors.txt" | cut -d: -f1 | sort | uniq -c | sort -rn > "$out/by-file.txt"

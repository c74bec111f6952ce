#!/usr/bin/env bash
# Developer check: compiles every source file of the build-to-be (all of src/main/java but the files
# the README leaves out, plus stubs/ and the generated R) into a throw-away folder, and prints javac's
# errors. Usage: build/check.sh [grep pattern for the file names whose errors to show]
cd "$(dirname "$0")/.."
A=~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
G=~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar
out=$(mktemp -d)
find src/main/java stubs target/generated-sources/r -name '*.java' \
  | grep -vE 'com/torroza/|FacebookHelper|JumpTapAd|favourites/|RatingUtil|ShareDialogFragment|FvGcmListenerService' > $out/files
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 --release 17 -proc:none -d $out/c -cp "target/aar-classes:$A:$G:$(ls ~/.m2/repository/androidx/lifecycle/lifecycle-common/2.3.1/*.jar ~/.m2/repository/androidx/collection/collection/1.1.0/*.jar ~/.m2/repository/androidx/annotation/annotation/1.8.1/*.jar 2>/dev/null | tr "\n" ":")" @$out/files > $out/log 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error' $out/log | sed -E 's/:[0-9]+: error: /: /' | sort | uniq -c | sort -rn > $out/summary
if [ -n "${1:-}" ]; then grep -A3 -E "^[^ ]*($1)[^ ]*\.java:[0-9]+: error" $out/log; else cat $out/log | tail -n 400; fi
echo "== $(grep -c ': error' $out/log) errors in $(grep -E '\.java:[0-9]+: error' $out/log | cut -d: -f1 | sort -u | wc -l) files (full log: $out/log)"

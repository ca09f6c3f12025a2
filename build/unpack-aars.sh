#!/usr/bin/env bash
# Puts the classes of the AAR dependencies on the class path: main AARs into target/classes,
# test-only AARs into target/test-classes (the lists come from maven-dependency-plugin).
set -euo pipefail
target=$1
tmp=$target/aar-tmp
unpack() { # aar, destination
    rm -rf "$tmp" && mkdir -p "$tmp" "$2"
    unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
main=$(tr ':' '\n' < "$target/aars-main.txt")
for aar in $main; do unpack "$aar" "$target/classes"; done
for aar in $(tr ':' '\n' < "$target/aars-test.txt"); do
    grep -qxF "$aar" <<< "$main" || unpack "$aar" "$target/test-classes"
done
rm -rf "$tmp"

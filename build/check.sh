#!/usr/bin/env bash
# Developer aid: compiles every main source (src/main/java, stubs, generated R) with javac into a
# throw-away folder and prints the errors, so that work on the code can be checked without Maven.
# Needs one earlier `mvn generate-sources` and `mvn dependency:build-classpath
# -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test`.
cd "$(dirname "$0")/.."
out=$(mktemp -d)
find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null | grep -v "SASOpenMeasurementManagerImpl\|/CallListFragment.java\|/TabPagerAdapter.java" > "$out/files"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$out" -cp "target/classes:$(cat target/cp.txt)" @"$out/files" 2>&1
rm -rf "$out"

#!/usr/bin/env bash
# Stand-in for the remote Maven repositories the loader fetches from (repo-central and
# repo-melnovia), which can't be reached here. It lays out target/stub-repo in Maven layout and
# serves it on 127.0.0.1:PORT with python3's http.server:
# - real jars copied from Maven Central with Maven: asm and asm-commons, kotlin-stdlib,
#   kotlin-stdlib-jdk8, kotlin-reflect and kotlinx-coroutines-core-jvm;
# - stand-ins compiled from stubs/src: reflex and analyser (one tiny class), a marker jar for each
#   core module of ModuleLoader.CORE_MODULES, and platform-bukkit (the server platform stand-in)
#   with platform-bukkit-xseries.
# Each jar gets a .sha1 beside it, as a real repository serves. Usage: bash stubs/maven-repo.sh [PORT]
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${1:-8765}
REPO=target/stub-repo
BUILD=target/stub-build
# the versions examples/LoaderExample.java asks for
VERSION=1.0.0 KOTLIN=1.9.24 COROUTINES=1.8.1 REFLEX=1.2.8 ASM=9.8
[ -d target/classes/melnovia ] || mvn -q -B compile

# group artifact version → the jar's path in the repository
jar_path() { echo "$REPO/${1//.//}/$2/$3/$2-$3.jar"; }

real() {
  local jar; jar=$(jar_path "$1" "$2" "$3")
  [ -f "$jar" ] || mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact="$1:$2:$3" -DoutputDirectory="$(dirname "$jar")"
}

# group artifact version classes-dir
stand_in() {
  local jar; jar=$(jar_path "$1" "$2" "$3")
  mkdir -p "$(dirname "$jar")"
  jar cf "$jar" -C "$4" .
}

real org.ow2.asm asm $ASM
real org.ow2.asm asm-commons $ASM
for artifact in kotlin-stdlib kotlin-stdlib-jdk8 kotlin-reflect; do
  real org.jetbrains.kotlin $artifact $KOTLIN
done
real org.jetbrains.kotlinx kotlinx-coroutines-core-jvm $COROUTINES

rm -rf "$BUILD"
javac --release 8 -d "$BUILD/reflex" stubs/src/reflex/org/tabooproject/reflex/Reflex.java
stand_in org.tabooproject.reflex reflex $REFLEX "$BUILD/reflex"
stand_in org.tabooproject.reflex analyser $REFLEX "$BUILD/reflex"

javac --release 8 -cp "target/classes:$BUILD/reflex" -d "$BUILD/platform-bukkit" \
  stubs/src/platform-bukkit/melnovia/platform/bukkit/BukkitPlatformProvider.java
cp -r stubs/src/platform-bukkit/META-INF "$BUILD/platform-bukkit/"
stand_in io.izzel.melnovia platform-bukkit $VERSION "$BUILD/platform-bukkit"

for module in common-core common-dev common-legacy-api common-light-plugin common-platform-api common-util platform-bukkit-xseries; do
  mkdir -p "$BUILD/$module/META-INF/melnovia"
  echo "$module $VERSION" > "$BUILD/$module/META-INF/melnovia/$module.module"
  stand_in io.izzel.melnovia $module $VERSION "$BUILD/$module"
done

find "$REPO" -name '*.jar' | while read -r jar; do
  sha1sum "$jar" | cut -d' ' -f1 > "$jar.sha1"
done
echo "Serving $REPO on http://127.0.0.1:$PORT"
exec python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$REPO"

#!/usr/bin/env bash
# Starts the stand-in server (standin.server.ConsoleProgram) with the built plug-in. It reads
# console lines from standard input and prints what players and the console see; type "help".
# Usage: stubs/start.sh [other plug-in names, e.g. ViaVersion]
# The server folder is run/ under the checkout (SERVER_DIR overrides it); the plug-in's data
# folder is run/plugins/ClientModGate.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME
export PATH="$JAVA_HOME/bin:$PATH"
SERVER_DIR="${SERVER_DIR:-$ROOT/run}"
cd "$ROOT"

mvn -q -B -DskipTests package
# The stand-ins' runtime libraries (Adventure, SnakeYAML) from the local Maven repository.
mvn -q -B -f stubs/pom.xml dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile="$ROOT/stubs/target/runtime-classpath.txt"
LIBRARIES=$(cat stubs/target/runtime-classpath.txt)

# ---- Marketplace stand-in: the coordinator fills this place. ----
# Prepare the stand-in marketplace here and put the JVM flags it needs (for example
# -Djdk.net.hosts.file=... and its trust store) in MARKETPLACE_FLAGS.
MARKETPLACE_FLAGS=()
# ---- End of the marketplace place. ----

exec java "${MARKETPLACE_FLAGS[@]}" -cp "stubs/target/clientmodgate-stubs-1.0.jar:$LIBRARIES" \
    standin.server.ConsoleProgram target/ClientModGate.jar "$SERVER_DIR" "$@"

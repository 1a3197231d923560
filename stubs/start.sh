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

# ---- Marketplace stand-in: where it keeps its files, and the flags that point this JVM at it. ----
# The console program starts the stand-in marketplace (standin.marketplace.StandInMarketplace) in
# this same JVM before the plug-in loads: it makes the hosts file and trust store in this folder and
# serves the Modrinth / CurseForge host names on 127.0.0.1:443 (root only). The flags point this
# JVM's host look-ups and trust at those files. CurseForge answers the key given in
# CLIENTMODGATE_CURSEFORGE_API_KEY, which the plug-in reads too; unset, it shows as unavailable.
MARKETPLACE_DIR="$SERVER_DIR/marketplace"
MARKETPLACE_FLAGS=(
    "-Dstandin.marketplace=$MARKETPLACE_DIR"
    "-Djdk.net.hosts.file=$MARKETPLACE_DIR/hosts"
    "-Djavax.net.ssl.trustStore=$MARKETPLACE_DIR/truststore.p12"
    "-Djavax.net.ssl.trustStorePassword=standin")
# ---- End of the marketplace stand-in's flags. ----

exec java "${MARKETPLACE_FLAGS[@]}" -cp "stubs/target/clientmodgate-stubs-1.0.jar:$LIBRARIES" \
    standin.server.ConsoleProgram target/ClientModGate.jar "$SERVER_DIR" "$@"

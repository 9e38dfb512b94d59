#!/usr/bin/env bash
# Starts the mod on the stand-in host (host.Launcher): builds stubs/ and mod/ (tests skipped), then runs the launcher in ./run,
# with standard input as the player's typed lines. Usage: ./start.sh [--client] [--name PLAYER] [-Dproperty=value ...]
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}"
mvn -q -B -DskipTests package \
    org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.outputFile=target/run.classpath -Dmdep.includeScope=runtime >&2
CP="$PWD/mod/target/classes:$(cat mod/target/run.classpath)"
# The mod's mixins are applied by the stand-in loader's agent (host.mixin.Agent), on the side the launcher runs.
SIDE=server; PROPS=(); ARGS=()
for a in "$@"; do
  case "$a" in -D*) PROPS+=("$a") ;; *) ARGS+=("$a") ;; esac
  [ "$a" = --client ] && SIDE=client
done
AGENT="$PWD/stubs/target/arcana-stubs-1.0.0-agent.jar"
AGENT_OPT=()
if [ -f "$AGENT" ]; then AGENT_OPT=(-javaagent:"$AGENT=$SIDE"); else echo "start.sh: no $AGENT, so the mod's mixins are not applied" >&2; fi
mkdir -p run
cd run
exec "$JAVA_HOME/bin/java" "${AGENT_OPT[@]}" "${PROPS[@]}" -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory \
    -cp "$CP" host.Launcher "${ARGS[@]}"

#!/bin/bash
# Builds the program, starts the backend stand-in (stubs/backend) and then the program against it
# (LOCAL=1). The stand-in stops when the program ends. Extra arguments go to the program's JVM
# before the main class, e.g. ./run-local.sh -Dskiko.renderApi=SOFTWARE
set -e
cd "$(dirname "$0")"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-2[5-9]* 2>/dev/null | head -1)}
export JAVA_HOME
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
PORT=${BACKEND_PORT:-54321}

"$JAVA_HOME/bin/java" -cp "$CP" stubs.backend.MainKt "$PORT" > target/backend.log 2>&1 &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null' EXIT INT TERM
# The program signs in against the stand-in, so wait until it listens.
for i in $(seq 1 50); do
    (echo > /dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && break
    kill -0 $BACKEND 2>/dev/null || { cat target/backend.log; exit 1; }
    sleep 0.2
done

LOCAL=1 SUPABASE_URL=http://127.0.0.1:$PORT "$JAVA_HOME/bin/java" "$@" -cp "$CP" com.dortano.desktop.MainKt

#!/usr/bin/env bash
# The start: runs the game server stand-in (stubs/server) alone on loopback, then opens the app's
# launcher, LoginActivity, in Robolectric with HRAndroidAPI.BASE_URL pointed at it by the setting
# zallazo.base_url, and prints what the screen shows. PORT picks the server's port (default 8086).
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8086}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" stubs.server.GameServer port="$port" &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
done
mvn -B -q surefire:test -Dtest=Start -Dzallazo.base_url="http://127.0.0.1:$port"

#!/bin/sh
# The start command: builds the app and runs MainCalc under Robolectric (net.jalsaza.std.CalcLauncher),
# which reads the person's steps from standard input. Maven gets no standard input, so none is lost.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
	-cp "target/test-classes:target/classes:$(cat target/classpath.txt):target/monitor/classes.jar" net.jalsaza.std.CalcLauncher

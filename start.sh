#!/usr/bin/env bash
# Starts the app the way Android would, under Robolectric, with a console in place of the page
# (see README, "Start the app"): builds, then runs stubs/.../AppConsole on DeviceHost, which starts
# the stand-in servers of stubs/ and stops them at the end of input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
pass=stub-only-pass   # the stand-ins' build-time key store password (pom.xml: stub.pass)
exec java -Drobolectric.usePreinstrumentedJars=false \
    -Djdk.net.hosts.file=target/stub-hosts \
    -Djavax.net.ssl.trustStore=target/stub-trust.p12 -Djavax.net.ssl.trustStorePassword=$pass \
    -Dstub.keystore=target/stub-key.p12 -Dstub.pass=$pass \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore lk.gov.dmc.sldms.mobile.stubs.AppConsole

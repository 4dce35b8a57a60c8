#!/bin/bash
# Builds the WaterML service with its data access component (DAC) and runs it in Tomcat 9.0.98 from
# Maven Central on 127.0.0.1:$PORT (default 8080): http://localhost:$PORT/waterml/waterml?request=...
#
#   waterml/run.sh            build, lay out target/waterml and run Tomcat in the foreground
#   waterml/run.sh start      the same, Tomcat in the background;  waterml/run.sh stop  stops it
#
# Settings (environment): PORT (8080), SHUTDOWN_PORT (8005), BASE (target/waterml),
# CLASSES (target/classes; with SKIP_COMPILE=1 an already compiled class dir is used as it is).
#
# Layout: Tomcat lib/ gets dac-bootstrap.jar (DacBeanFactory,
# DacClassLoader, DacLifecycleListener, dac.util) and log4j 1.2; $BASE/bin (the DAC's binPath) gets
# the main DataStore jar (all other classes and resources, under the name DacBeanFactory requires) and
# the runtime dependency jars; $BASE/sample_region is a fresh copy of the sample region
# src/main/region; the webapp is src/main/webapp; conf/server.xml comes from
# waterml/server.xml.
set -e
cd "$(dirname "$0")/.."
ROOT=$(pwd)
PORT=${PORT:-8080}
SHUTDOWN_PORT=${SHUTDOWN_PORT:-8005}
BASE=$(mkdir -p "${BASE:-target/waterml}" && cd "${BASE:-target/waterml}" && pwd)
CLASSES=${CLASSES:-target/classes}
TOMCAT_VERSION=9.0.98
CATALINA_HOME=$BASE/apache-tomcat-$TOMCAT_VERSION
export CATALINA_HOME CATALINA_BASE=$CATALINA_HOME CATALINA_PID=$BASE/tomcat.pid
export CATALINA_OPTS="-Dlog4j.ignoreTCL=true --add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.rmi/sun.rmi.transport=ALL-UNNAMED $CATALINA_OPTS"
MVN="mvn -q -B"
DEP=org.apache.maven.plugins:maven-dependency-plugin:3.8.1

if [ "$1" = stop ]; then
    exec "$CATALINA_HOME/bin/catalina.sh" stop 20 -force
fi

[ -n "$SKIP_COMPILE" ] || $MVN -DskipTests compile
[ -d "$CLASSES/nl/ixvodex/fews/system/data/dac" ] || { echo "No compiled classes in $CLASSES" >&2; exit 1; }

rm -rf "$BASE"/*
$MVN $DEP:unpack -Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:zip -DoutputDirectory="$BASE" -Dmdep.overWriteReleases=true
$MVN $DEP:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$BASE/deps"
chmod +x "$CATALINA_HOME"/bin/*.sh
rm -rf "$CATALINA_HOME"/webapps/*

# Tomcat lib/: the DAC bootstrap classes and log4j 1.2
BOOT="nl/ixvodex/fews/system/data/dac"
(cd "$CLASSES" && jar cf "$CATALINA_HOME/lib/dac-bootstrap.jar" $BOOT/DacBeanFactory*.class $BOOT/DacClassLoader*.class \
    $BOOT/DacLifecycleListener*.class $BOOT/util)
cp "$BASE"/deps/log4j-1.2.*.jar "$CATALINA_HOME/lib/"

# binPath: everything else, and the dependencies Tomcat does not provide
mkdir -p "$BASE/bin" "$BASE/datastore"
cp -r "$CLASSES"/. "$BASE/datastore/"
rm -rf "$BASE/datastore/$BOOT"/DacBeanFactory*.class "$BASE/datastore/$BOOT"/DacClassLoader*.class \
    "$BASE/datastore/$BOOT"/DacLifecycleListener*.class "$BASE/datastore/$BOOT/util"
MAIN_JAR=$(grep -oE '[A-Za-z_]+_DataStore\.jar' src/main/java/nl/ixvodex/fews/system/data/dac/DacBeanFactory.java | head -1)
jar cf "$BASE/bin/$MAIN_JAR" -C "$BASE/datastore" .
rm -rf "$BASE/datastore"
for jar in "$BASE"/deps/*.jar; do
    case $(basename "$jar") in log4j-1.2.*|tomcat-*|junit-*|hamcrest-*) ;; *) cp "$jar" "$BASE/bin/";; esac
done

# the region and the web application
cp -r src/main/region "$BASE/sample_region"
cp -r src/main/webapp "$CATALINA_HOME/webapps/waterml"
# the PI service stand-in (nl.ixvodex.fewspiservice) is loaded by the web application's own loader (DacClassLoader)
mkdir -p "$CATALINA_HOME/webapps/waterml/WEB-INF/classes/nl/ixvodex"
cp -r "$CLASSES/nl/ixvodex/fewspiservice" "$CATALINA_HOME/webapps/waterml/WEB-INF/classes/nl/ixvodex/"
sed -e "s#@PORT@#$PORT#; s#@SHUTDOWN_PORT@#$SHUTDOWN_PORT#; s#@REGION_HOME@#$BASE/sample_region#; s#@BIN_PATH@#$BASE/bin#" \
    waterml/server.xml > "$CATALINA_HOME/conf/server.xml"

if [ "$1" = start ]; then
    "$CATALINA_HOME/bin/catalina.sh" start
else
    exec "$CATALINA_HOME/bin/catalina.sh" run
fi

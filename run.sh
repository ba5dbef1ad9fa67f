#!/usr/bin/env bash
# Builds (incrementally), then starts the map viewer in MicroEmulator's phone window with the
# stand-ins of stubs/: the web stand-in (tiles, tile proxy, map server, feeds) as the HTTP proxy,
# BlueCove's emulated Bluetooth air with the GPS device, the phone GPS and the SMS stand-ins on
# the class path. Ends what it started when the window closes. Ports: WEB_PORT, BT_PORT.
set -eu
cd "$(dirname "$0")"
WEB_PORT=${WEB_PORT:-8765}
BT_PORT=${BT_PORT:-8766}
mvn -q -B -DskipTests compile
CP=target/classes:$(cat target/classpath.txt)
BLUECOVE=$(tr ':' '\n' < target/classpath.txt | grep bluecove | paste -sd:)
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=$BT_PORT"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
java stubs/WebStandIn.java "$WEB_PORT" stubs/www stubs/users.txt & pids+=($!)
java -cp "$BLUECOVE" com.intel.bluetooth.rmi.Server --port "$BT_PORT" & pids+=($!)
sleep 3
java -cp "$BLUECOVE" $BT stubs/GpsDevice.java stubs/track.txt & pids+=($!)
java -cp "$CP" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$WEB_PORT" $BT -Dlocation.track=stubs/track.txt \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --appclassloader system \
  net.landspurg.mapMain --propertiesjad src/main/jad/mapviewer.jad

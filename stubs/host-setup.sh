#!/bin/sh
# Host setup for the board stand-ins, run as root before the tests: the shell BoxChangerClass runs, and the
# comm1 stand-in built where the JVM looks for native libraries by default.
set -e
mkdir -p /system/bin
ln -sf /bin/sh /system/bin/sh
# No serial node by default (the USB route); board.Board.serial(...) links /dev/ttyMCU for a test.
if [ -L /dev/ttyMCU ]; then rm -f /dev/ttyMCU; fi
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p /usr/java/packages/lib
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o /usr/java/packages/lib/libcomm1.so "$(dirname "$0")/comm1/comm1.c"

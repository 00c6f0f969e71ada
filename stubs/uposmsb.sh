#!/usr/bin/env bash
# Start of ru.landetia.UposMsb on this machine, with stand-ins: the terminal stand-in
# (stubs/terminal) as the card terminal, and socat's pseudo-terminal COM<n> bridged to it as the
# serial port, with stubs/serial/modemlines.c preloaded so that jssc can set its line parameters.
# The working folder (UPOSMSB_DIR, default target/uposmsb) holds pinpad.ini and the receipt file.
# With TERMINAL_PORT set, a stand-in already listening on that loopback port is used (and its
# journal kept), else one is started for this run.
# Usage: stubs/uposmsb.sh <operation> [amount] [cashback]     (after the build: mvn test)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
work=${UPOSMSB_DIR:-$root/target/uposmsb}
mkdir -p "$work"
cp="$root/target/classes:$root/target/test-classes:$(cat "$root/target/classpath.txt")"
com=9
if [ -f "$work/pinpad.ini" ]; then
    com=$(sed -n -E 's/^ComPort *= *([0-9]+).*/\1/p' "$work/pinpad.ini" | head -n 1)
fi

trap 'kill ${terminal:-} ${socat:-} 2>/dev/null || true' EXIT
port=${TERMINAL_PORT:-}
if [ -z "$port" ]; then
    java -cp "$cp" terminal.TerminalStandIn 0 > "$work/terminal.log" 2>&1 &
    terminal=$!
    until port=$(sed -n -E 's/^Terminal stand-in on 127.0.0.1:([0-9]+).*/\1/p' "$work/terminal.log") && [ -n "$port" ]; do sleep 0.2; done
fi
socat pty,raw,echo=0,link="$work/COM$com" "tcp:127.0.0.1:$port" &
socat=$!
until [ -e "$work/COM$com" ]; do sleep 0.1; done

(cd "$work" && rm -f receipt && LD_PRELOAD="$root/target/libmodemlines.so" java -cp "$cp" ru.landetia.UposMsb "$@")
if [ -n "${terminal:-}" ]; then
    echo "--- terminal stand-in:"
    cat "$work/terminal.log"
fi
if [ -f "$work/receipt" ]; then
    echo "--- receipt:"
    cat "$work/receipt"
fi

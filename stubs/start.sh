#!/usr/bin/env bash
# Starts the program on this machine with its stand-ins: the Odoo stand-in on 127.0.0.1:8069
# (unless something answers there already), the printer stand-in and the null sound device; under
# xvfb-run when there is no display.
set -eu
cd "$(dirname "$0")/.."
command -v xvfb-run >/dev/null && dpkg -s libgtk-3-0 >/dev/null 2>&1 || {
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends xvfb libgtk-3-0
}
bash stubs/printers.sh
if ! (echo > /dev/tcp/127.0.0.1/8069) 2>/dev/null; then
    python3 stubs/odoo_stub.py 8069 2> odoo_stub.log &
    trap "kill $!" EXIT
fi
export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf
display=()
[ -n "${DISPLAY:-}" ] || display=(xvfb-run -a -s "-screen 0 1280x800x24")
"${display[@]}" mvn -q compile javafx:run

#!/usr/bin/env bash
# Stand-in for the company's printers: not real printers. Installs CUPS, starts cupsd and adds the
# queues PARAGON and PARAMA, each through the small backend whcapture, which appends every job's
# bytes to <queue>.prn in $WH_PRINT_DIR (default /tmp/wh-printers). Safe to run again.
set -eu
dir=${WH_PRINT_DIR:-/tmp/wh-printers}
command -v cupsd >/dev/null && command -v lpr >/dev/null || {
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends cups cups-bsd
}
backend=$(cups-config --serverbin 2>/dev/null || echo /usr/lib/cups)/backend/whcapture
cat > "$backend" <<'BACKEND'
#!/bin/sh
# CUPS backend of the printer stand-in: appends the job to the file named by the device URI.
if [ $# -eq 0 ]; then echo 'file whcapture "Unknown" "Append jobs to a file"'; exit 0; fi
out="${DEVICE_URI#whcapture:}"
if [ $# -ge 6 ]; then cat "$6" >> "$out"; else cat >> "$out"; fi
BACKEND
chmod 0700 "$backend"
mkdir -p "$dir"
running() { lpstat -r 2>/dev/null | grep -q "is running"; }
running || { cupsd; for i in $(seq 50); do running && break; sleep 0.2; done; }
for queue in PARAGON PARAMA; do
    lpadmin -p "$queue" -E -v "whcapture:$dir/$queue.prn" -m raw 2>/dev/null
done
lpadmin -d PARAGON
echo "printers PARAGON PARAMA ready, jobs in $dir"

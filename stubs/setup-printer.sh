#!/usr/bin/env bash
# STAND-IN for the office printer's queue: Debian's CUPS (installed when missing, as root) with a raw queue "Office"
# that sends every job to the printer stand-in (PrinterStandIn.java) on socket://127.0.0.1:9100.
set -euo pipefail
if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y cups cups-bsd
fi
if ! lpstat -r 2>/dev/null | grep -q "is running"; then
  cupsd
  for _ in $(seq 50); do lpstat -r 2>/dev/null | grep -q "is running" && break; sleep 0.2; done
fi
lpadmin -p Office -E -v socket://127.0.0.1:9100 -m raw 2>&1 | grep -v "deprecated" || true
lpstat -v Office

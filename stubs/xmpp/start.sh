#!/usr/bin/env bash
# Starts a private prosody for the chat on 127.0.0.1:5222 (the app's fixed XMPP port) with accounts for the
# users of the stand-in server's data file; log in target/xmpp/prosody.log. Prints its pid once it is ready.
# An earlier instance started by this script is stopped first. Its data (offline messages, vCards) stays in
# target/xmpp/data from one start to the next, like a real server's; XMPP_FRESH=1 starts it empty (tests).
set -e
root=$(cd "$(dirname "$0")/../.." && pwd)
dir=$root/target/xmpp
mkdir -p "$dir"
[ -z "$XMPP_FRESH" ] || rm -rf "$dir/data"
if [ -f "$dir/pid" ] && kill "$(cat "$dir/pid")" 2>/dev/null; then sleep 0.5; fi
if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then echo "127.0.0.1:5222 is taken by another XMPP server" >&2; exit 1; fi
XMPP_DIR=$dir XMPP_STUBS=$root/stubs/xmpp XMPP_DATA=${XMPP_DATA:-$root/stubs/server/data.json} \
  prosody --config "$root/stubs/xmpp/prosody.cfg.lua" -F > "$dir/prosody.log" 2>&1 < /dev/null &
pid=$!
echo $pid > "$dir/pid"
for i in $(seq 100); do
  grep -q 'accounts ready' "$dir/prosody.log" && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && { echo $pid; exit 0; }
  kill -0 $pid 2>/dev/null || break
  sleep 0.1
done
cat "$dir/prosody.log" >&2
exit 1

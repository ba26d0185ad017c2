#!/bin/sh
# Packs the Lua scripts (src/main/lua) into the raw resources LuaHelper reads:
#   OUTRESDIR/raw/luamini     zip of src/main/lua/mini  (unpacked to files/lua-base)
#   OUTRESDIR/raw/luabili     zip of src/main/lua/bili  (unpacked to files/lua-bili)
#   OUTRESDIR/raw/luaverinfo  src/main/lua/luaverinfo.lua (VERCODE_MINI, VERCODE_BILI)
# usage: app/build-lua.sh OUTRESDIR
set -e
[ $# = 1 ] || { echo "usage: $0 OUTRESDIR" >&2; exit 2; }
lua=$(cd "$(dirname "$0")/../src/main/lua" && pwd)
mkdir -p "$1/raw"
out=$(cd "$1/raw" && pwd)
rm -f "$out/luamini" "$out/luabili" "$out/luaverinfo"
(cd "$lua/mini" && zip -q -X -r "$out/luamini.zip" .)
(cd "$lua/bili" && zip -q -X -r "$out/luabili.zip" .)
mv "$out/luamini.zip" "$out/luamini"
mv "$out/luabili.zip" "$out/luabili"
cp "$lua/luaverinfo.lua" "$out/luaverinfo"

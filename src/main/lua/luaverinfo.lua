-- Version numbers of the bundled scripts, read by LuaHelper (and copied next to the unpacked
-- scripts as their ".unpacked" flag): VERCODE_MINI for the core scripts (raw/luamini, unpacked to
-- files/lua-base), VERCODE_BILI for the app scripts (raw/luabili, unpacked to files/lua-bili).
-- Raise a number whenever the scripts of that bundle change, so installed copies are replaced.
VERCODE_MINI = 5001
VERCODE_BILI = 1010

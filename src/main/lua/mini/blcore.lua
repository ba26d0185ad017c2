-- Core helpers for the app scripts: version, logging, JSON, HTTP and the play index record.
-- Lives in files/lua-base (raw/luamini); the app scripts load it with require "blcore".
local socket = require "socket"
local http = require "socket.http"
local ltn12 = require "ltn12"
local cjson = require "cjson"

local M = {}

M.VERSION_NAME = "mini"
M.VERSION_CODE = 5001

M.LOG_DEBUG, M.LOG_INFO, M.LOG_WARN, M.LOG_ERROR = 3, 4, 5, 6

function M.log(level, fmt, ...)
    local text = select("#", ...) > 0 and string.format(fmt, ...) or tostring(fmt)
    if biliapi and biliapi.log then
        biliapi.log(level, text)
    end
end

-- The playurl index URL for cid, as the app's own resolvers build it (through the host).
function M.index_url(cid, type_name, quality, cdn_play)
    if not (biliapi and biliapi.index_url) then
        return nil, "no host"
    end
    return biliapi.index_url(tostring(cid), type_name, quality, cdn_play)
end

-- JSON: null decodes to nil, so optional keys read as absent
local function strip_nulls(v)
    if type(v) == "table" then
        for k, x in pairs(v) do
            if x == cjson.null then v[k] = nil else strip_nulls(x) end
        end
    end
    return v
end

function M.json_decode(text)
    if type(text) ~= "string" or text == "" then
        return nil
    end
    local ok, v = pcall(cjson.decode, text)
    if not ok then
        return nil
    end
    return strip_nulls(v)
end

function M.json_encode(v)
    return cjson.encode(v)
end

function M.now_milli()
    return math.floor(socket.gettime() * 1000)
end

function M.url_encode(s)
    s = tostring(s)
    return (s:gsub("[^%w%-%._~]", function(c) return string.format("%%%02X", string.byte(c)) end))
end

-- builds "base?k1=v1&k2=v2" from an ordered list of {key, value}; nil values are skipped
function M.build_url(base, params)
    local parts = {}
    for _, kv in ipairs(params) do
        if kv[2] ~= nil and kv[2] ~= "" then
            parts[#parts + 1] = M.url_encode(kv[1]) .. "=" .. M.url_encode(kv[2])
        end
    end
    if #parts == 0 then
        return base
    end
    return base .. (base:find("?", 1, true) and "&" or "?") .. table.concat(parts, "&")
end

M.HTTP_TIMEOUT = 15

-- GET url; returns body, or nil and an error text. Follows redirects.
function M.http_get(url, user_agent)
    local chunks = {}
    http.TIMEOUT = M.HTTP_TIMEOUT
    local headers = { ["Accept-Encoding"] = "identity" }
    if user_agent and user_agent ~= "" then
        headers["User-Agent"] = user_agent
    end
    local ok, code = http.request {
        url = url,
        method = "GET",
        headers = headers,
        sink = ltn12.sink.table(chunks),
        redirect = true,
    }
    if not ok then
        return nil, "http error: " .. tostring(code) .. " " .. url
    end
    if type(code) ~= "number" or code < 200 or code >= 300 then
        return nil, "http status " .. tostring(code) .. " " .. url
    end
    return table.concat(chunks)
end

-- inner text of the first <name>…</name> in xml (CDATA unwrapped, entities decoded)
local entities = { amp = "&", lt = "<", gt = ">", quot = '"', apos = "'" }
function M.xml_text(s)
    if s == nil then return nil end
    s = s:gsub("^%s+", ""):gsub("%s+$", "")
    local cdata = s:match("^<!%[CDATA%[(.-)%]%]>$")
    if cdata then return cdata end
    return (s:gsub("&(#?%w+);", function(e)
        if e:sub(1, 1) == "#" then
            local n = e:sub(2, 2) == "x" and tonumber(e:sub(3), 16) or tonumber(e:sub(2))
            return n and n < 256 and string.char(n) or ""
        end
        return entities[e] or ("&" .. e .. ";")
    end))
end

function M.xml_child(xml, name)
    local body = xml:match("<" .. name .. "[^>]*>(.-)</" .. name .. ">")
    return M.xml_text(body)
end

-- every <name>…</name> block of xml
function M.xml_children(xml, name)
    local list = {}
    for body in xml:gmatch("<" .. name .. "[^>]*>(.-)</" .. name .. ">") do
        list[#list + 1] = body
    end
    return list
end

-- numbers in the answers may carry a fraction ("1234.5"): cut at the dot
function M.to_int(v)
    if v == nil then return 0 end
    local s = tostring(v):match("^%s*(-?%d+)")
    return s and tonumber(s) or 0
end

-- A PlayIndex record as tv.danmaku.media.resource.PlayIndex reads it from JSON.
function M.new_play_index(from, type_tag, description)
    return {
        from = from,
        type_tag = type_tag,
        description = description,
        is_resolved = true,
        is_stub = false,
        parsed_milli = -1,
        available_period_milli = -1,
        extra_info = {},
        -- segment_list: absent until resolved (PlayIndex reads an absent list as empty)
    }
end

-- A Segment record (url, duration in ms, bytes, backup_urls).
function M.new_segment(url, duration, bytes, backup_urls)
    local seg = { url = url, duration = duration or 0, bytes = bytes or 0, extra_info = {} }
    if backup_urls and #backup_urls > 0 then
        seg.backup_urls = backup_urls
    end
    return seg
end

return M

-- The app's media resolver (LuaResolveApi / LuaAnyResolver) and its version functions.
-- Every argument is a JSON text; resolve_media_resource and resolve_segment answer JSON texts
-- that MediaResource / Segment read.
local core = require "blcore"

VERSION_NAME = "1.1"
VERSION_CODE = 1010

local TAG_PREFIX = "lua."

-- the qualities this resolver offers for sources that play through the playurl index
local QUALITIES = {
    { tag = "lua.mp4", type = "mp4", quality = nil, description = "流畅 MP4" },
    { tag = "lua.flv", type = nil, quality = "Low", description = "标清 FLV" },
    { tag = "lua.hdflv", type = nil, quality = "High", description = "高清 FLV" },
}
local QUALITY_BY_TAG = {}
for _, q in ipairs(QUALITIES) do QUALITY_BY_TAG[q.tag] = q end

-- sources resolved through their own answer, not the playurl index
local SOHU_API = "http://api.tv.sohu.com/v4/video/info/"
local SOHU_DEFINITIONS = {
    { def = "high", tag = "lua.sohu.high", description = "高清 MP4" },
    { def = "super", tag = "lua.sohu.super", description = "超清 MP4" },
}

local INDEX_PERIOD_MILLI = 30 * 60 * 1000

local function decode_arg(text, name)
    local v = core.json_decode(text)
    if type(v) ~= "table" then
        error("bad " .. name .. " json")
    end
    return v
end

-- The tag to resolve: the one asked for, else by decoder and quality wish.
local function choose_tag(params, rank)
    local wanted = params.expected_type_tag
    if wanted and QUALITY_BY_TAG[wanted] then
        return wanted
    end
    rank = rank or {}
    local quirks = rank.device_quirks or {}
    -- the system decoder plays MP4 only, unless the platform can demux FLV
    if rank.codec_mode == "sysHW" and not quirks.hw_lavf then
        return "lua.mp4"
    end
    if (tonumber(params.expected_quality) or 0) >= 200 then
        return "lua.hdflv"
    end
    return "lua.flv"
end

-- Parses the playurl answer (XML, or the same fields as JSON) into a play index.
local function parse_index(body, play_index)
    local messages = {}
    local first = body:match("^%s*(.)")
    if first == "{" then
        local doc = core.json_decode(body) or {}
        if doc.message and doc.message ~= "" then messages[#messages + 1] = tostring(doc.message) end
        for _, key in ipairs({ "stream", "letv_vid", "letv_vtype" }) do
            if doc[key] and doc[key] ~= "" then play_index.extra_info[key] = tostring(doc[key]) end
        end
        local durl = doc.durl or {}
        if durl.url then durl = { durl } end
        for _, d in ipairs(durl) do
            local backups = {}
            local b = d.backup_url
            if type(b) == "string" then b = { b } end
            if type(b) == "table" then
                for _, u in ipairs(b) do backups[#backups + 1] = type(u) == "table" and u.url or u end
            end
            play_index.segment_list[#play_index.segment_list + 1] =
                core.new_segment(d.url, core.to_int(d.length), core.to_int(d.size), backups)
        end
    else
        local msg = core.xml_child(body, "message")
        if msg and msg ~= "" then messages[#messages + 1] = msg end
        for _, key in ipairs({ "stream", "letv_vid", "letv_vtype" }) do
            local v = core.xml_child(body, key)
            if v and v ~= "" then play_index.extra_info[key] = v end
        end
        for _, d in ipairs(core.xml_children(body, "durl")) do
            local backups = {}
            local b = d:match("<backup_url[^>]*>(.-)</backup_url>")
            if b then
                for _, u in ipairs(core.xml_children(b, "url")) do backups[#backups + 1] = core.xml_text(u) end
                d = d:gsub("<backup_url[^>]*>.-</backup_url>", "")
            end
            local url = core.xml_child(d, "url")
            if url and url ~= "" then
                play_index.segment_list[#play_index.segment_list + 1] =
                    core.new_segment(url, core.to_int(core.xml_child(d, "length")),
                        core.to_int(core.xml_child(d, "size")), backups)
            end
        end
    end
    return messages
end

-- Resolves one quality of a playurl source into a playable index.
local function resolve_index(params, q)
    local index_url, err = core.index_url(params.cid, q.type, q.quality, params.resolve_bili_cdn_play)
    if not index_url then
        error("cannot resolve: " .. tostring(err))
    end
    local body, herr = core.http_get(index_url, params.user_agent)
    if not body then
        error(herr)
    end
    local pi = core.new_play_index(params.from, q.tag, q.description)
    pi.segment_list = {}
    pi.user_agent = params.user_agent
    pi.need_ringbuf = true
    local messages = parse_index(body, pi)
    if #pi.segment_list == 0 then
        error((messages[1] and (messages[1] .. ":") or "") .. index_url)
    end
    for i, seg in ipairs(pi.segment_list) do
        seg.extra_info.order = tostring(i - 1)
    end
    pi.extra_info.index_url = index_url
    pi.extra_info.cid = tostring(params.cid)
    if #pi.segment_list == 1 then
        pi.normal_mrl = pi.segment_list[1].url
    end
    -- a list of segments plays through the list player, which reads the index again
    pi.index_mrl = (index_url:gsub("^http://", "http/vsl://"))
    pi.parsed_milli = core.now_milli()
    pi.available_period_milli = INDEX_PERIOD_MILLI
    return pi
end

-- An entry of the quality list that is resolved when chosen.
local function stub_index(from, tag, description)
    local pi = core.new_play_index(from, tag, description)
    pi.is_resolved = false
    pi.is_stub = true
    return pi
end

local function resolve_link(params)
    local link = params.link
    if not link or link == "" then
        error("link without url")
    end
    local pi = core.new_play_index(params.from, "lua.link", "外部链接")
    pi.normal_mrl = link
    pi.user_agent = params.user_agent
    pi.segment_list = { core.new_segment(link, 0, 0) }
    pi.segment_list[1].extra_info.order = "0"
    return pi, { pi }
end

local function split(s, sep)
    local list = {}
    for part in (tostring(s or "") .. sep):gmatch("(.-)" .. sep) do
        if part ~= "" then list[#list + 1] = part end
    end
    return list
end

local function resolve_sohu(params)
    local ids = split(params.raw_vid, "|")
    if #ids < 2 then
        error("bad raw_vid: " .. tostring(params.raw_vid))
    end
    local url = core.build_url(SOHU_API .. core.url_encode(ids[2]) .. ".json", { { "aid", ids[1] }, { "site", "0" } })
    local body, err = core.http_get(url, params.user_agent)
    if not body then error(err) end
    local doc = core.json_decode(body)
    if type(doc) ~= "table" or tonumber(doc.status) ~= 200 or type(doc.data) ~= "table" then
        error("Failed: " .. tostring(doc and doc.status) .. "," .. tostring(doc and doc.statusText))
    end
    local list = {}
    for _, d in ipairs(SOHU_DEFINITIONS) do
        local urls = split(doc.data["url_" .. d.def .. "_mp4"], ",")
        local bytes = split(doc.data["clips_bytes_" .. d.def], ",")
        local durations = split(doc.data["clips_duration_" .. d.def], ",")
        if #urls > 0 then
            local pi = core.new_play_index(params.from, d.tag, d.description)
            pi.segment_list = {}
            for i, u in ipairs(urls) do
                local seg = core.new_segment(u, math.floor((tonumber(durations[i]) or 0) * 1000), core.to_int(bytes[i]))
                seg.extra_info.order = tostring(i - 1)
                pi.segment_list[i] = seg
            end
            if #urls == 1 then pi.normal_mrl = urls[1] end
            pi.index_mrl = "http/sohu://souhu/" .. ids[2]
            pi.user_agent = params.user_agent
            list[#list + 1] = pi
        end
    end
    if #list == 0 then
        error("no sohu definition")
    end
    local chosen = list[1]
    for _, pi in ipairs(list) do
        if pi.type_tag == params.expected_type_tag then chosen = pi end
    end
    return chosen, list
end

-- resolve_media_resource(resolveParams, device, rank) -> {play_index, vod_index}
function resolve_media_resource(params_json, device_json, rank_json)
    local params = decode_arg(params_json, "resolve params")
    local rank = core.json_decode(rank_json) or {}
    local from = params.from
    if not from or from == "" then
        error("empty from")
    end
    core.log(core.LOG_INFO, "resolve_media_resource from=%s cid=%s tag=%s", from, tostring(params.cid),
        tostring(params.expected_type_tag))

    local play_index, vod_list
    if from == "link" then
        play_index, vod_list = resolve_link(params)
    elseif from == "sohu" and params.raw_vid and params.raw_vid ~= "" then
        play_index, vod_list = resolve_sohu(params)
    else
        if params.cid == nil or params.cid == "" or params.cid == "0" then
            error("empty cid")
        end
        local tag = choose_tag(params, rank)
        play_index = resolve_index(params, QUALITY_BY_TAG[tag])
        vod_list = {}
        for _, q in ipairs(QUALITIES) do
            vod_list[#vod_list + 1] = q.tag == tag and play_index or stub_index(from, q.tag, q.description)
        end
    end
    return core.json_encode({ play_index = play_index, vod_index = { vod_list = vod_list } })
end

-- resolve_segment({play_index, segment}, device, rank) -> Segment with a fresh URL
function resolve_segment(request_json, device_json, rank_json)
    local request = decode_arg(request_json, "segment request")
    local pi = request.play_index or {}
    local seg = request.segment
    local list = pi.segment_list or {}
    if not seg then
        error("no segment")
    end
    local order = seg.extra_info and tonumber(seg.extra_info.order)
    if not order then
        for i, s in ipairs(list) do
            if s.url == seg.url then order = i - 1 end
        end
    end
    local q = QUALITY_BY_TAG[pi.type_tag]
    local cid = pi.extra_info and pi.extra_info.cid
    -- links and other sources keep the URLs they were resolved with
    if not q or not cid or not order then
        return core.json_encode(seg)
    end
    local fresh = resolve_index({ from = pi.from, cid = cid, user_agent = pi.user_agent }, q)
    local s = fresh.segment_list[order + 1]
    if not s then
        error("segment " .. order .. " not in index")
    end
    return core.json_encode(s)
end

-- handle_resolver(typeTag, device) -> whether this script resolves that tag
function handle_resolver(type_tag, device_json)
    if type(type_tag) ~= "string" or type_tag:sub(1, #TAG_PREFIX) ~= TAG_PREFIX then
        return false
    end
    if QUALITY_BY_TAG[type_tag] or type_tag == "lua.link" then
        return true
    end
    for _, d in ipairs(SOHU_DEFINITIONS) do
        if d.tag == type_tag then return true end
    end
    return false
end

function get_version_name(device_json, rank_json)
    return VERSION_NAME
end

function get_version_code(device_json, rank_json)
    return VERSION_CODE
end

function get_corever_name(device_json, rank_json)
    return string.format("%s-%s.%d", _VERSION, core.VERSION_NAME, core.VERSION_CODE)
end

-- Pages a download cannot fetch: live rooms and web pages, and pages without a cid (links excepted).
local NOT_DOWNLOADABLE_FROM = { live = true, html5 = true }

-- fix_video_page_data(pages, device) -> the page list with the download state of each page
function fix_video_page_data(pages_json, device_json)
    local data = decode_arg(pages_json, "pages")
    local pages = data.page_list
    if type(pages) ~= "table" then
        return pages_json
    end
    for _, page in ipairs(pages) do
        local from = page.type or ""
        local has_cid = page.cid ~= nil and page.cid ~= "" and page.cid ~= "0"
        if NOT_DOWNLOADABLE_FROM[from] or (from ~= "link" and not has_cid) or (from == "link" and (page.link or "") == "") then
            page.downloadable = false
            page.downloadable_detail = "不支持下载"
        else
            page.downloadable = true
            page.downloadable_detail = "来源: " .. (from ~= "" and from or "unknown")
        end
    end
    return core.json_encode(data)
end

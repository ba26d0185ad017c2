-- Helpers the app asks before playing and in its web player (LuaHelper's *FromMiscApi,
-- LuaResolveApi.resolvePlayerParams / getVlcMediaOptions, DeviceQuirks).
local core = require "blcore"

-- reset_player_params(params) -> the player params to play with (nothing to reset: unchanged)
function reset_player_params(params_json)
    return params_json
end

-- resolve_player_params(params, device, rank) -> the player params (unchanged)
function resolve_player_params(params_json, device_json, rank_json)
    return params_json
end

-- get_vlcmedia_options(options or nil, device, rank) -> JSON array of media options
function get_vlcmedia_options(options_json, device_json, rank_json)
    local options = core.json_decode(options_json)
    if type(options) ~= "table" or #options == 0 then
        return "[]"
    end
    return core.json_encode(options)
end

-- get_webview_user_agent(ua, client tag, resolve params, device) -> the web view's UA: the
-- system one with the client tag, so the mobile pages know the app
function get_webview_user_agent(ua, client_tag, params_json, device_json)
    if type(ua) ~= "string" or ua == "" then
        return client_tag
    end
    if type(client_tag) ~= "string" or client_tag == "" or ua:find(client_tag, 1, true) then
        return ua
    end
    return ua .. " " .. client_tag
end

-- get_inject_js_str(url) -> script run in the web player page when it has loaded: starting a
-- page video opens the app's player instead (JsInterface "android".openPlayer)
function get_inject_js_str(url)
    if type(url) ~= "string" or not url:match("^https?://") then
        return nil
    end
    return "javascript:(function(){var vs=document.getElementsByTagName('video');"
        .. "for(var i=0;i<vs.length;i++){vs[i].addEventListener('play',function(e){"
        .. "e.target.pause();if(window.android&&android.openPlayer){android.openPlayer();}},false);}})()"
end

-- get_redirect_weblink_url(url) -> the page to open for a web link (unchanged)
function get_redirect_weblink_url(url)
    return url
end

-- override_device_quirks(device key) -> JSON {HW_LAVF, HW_MC, HW_OMXIL, SW_HQ}, or nil: no device
-- is known to need other decoder settings than its SoC rules give, so DeviceQuirks keeps those
function override_device_quirks(device_key)
    return nil
end

-- LuaHelper.test: checks that scripts run and that arguments arrive in order and type.
function testCall(number, text)
    biliapi.log(4, string.format("testCall(%s, %s)", tostring(number), tostring(text)))
    return string.format("%d:%s", number, text)
end

#!/bin/sh
# Writes what the API stand-in server (tv.danmaku.stub.server.StubServer) serves and needs into DIR:
# small media clips made with ffmpeg (FLV segments and an MP4, H.264 + AAC), the self-signed
# HTTPS keystore server.jks for every host of stubs/hosts, and trust.jks, the trust store the
# test/start JVM gets through -Djavax.net.ssl.trustStore (see stubs/jvm-args).
# usage: stubs/prepare.sh DIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:?usage: prepare.sh DIR}
mkdir -p "$dir"
cd "$dir"

clip() { # name seconds tone extra-args...
    name=$1; secs=$2; tone=$3; shift 3
    [ -s "$name" ] && return 0
    ffmpeg -nostdin -hide_banner -loglevel error -y -f lavfi -i "testsrc=size=320x180:rate=25" \
        -f lavfi -i "sine=frequency=$tone:sample_rate=44100" -t "$secs" \
        -c:v libx264 -preset ultrafast -pix_fmt yuv420p -g 25 -c:a aac -b:a 64k "$@" "$name.tmp" && mv "$name.tmp" "$name"
}
clip seg1.flv 3 440 -f flv
clip seg2.flv 3 660 -f flv
clip live.flv 3 550 -f flv
clip clip.mp4 6 880 -movflags +faststart -f mp4
# the game promo's APK: a zip holding a manifest placeholder and a clip as its asset
if [ ! -s puzzlegarden.apk ]; then
    rm -rf apk.tmp && mkdir -p apk.tmp/assets && cp clip.mp4 apk.tmp/assets/intro.mp4
    echo 'package=com.example.puzzlegarden' > apk.tmp/AndroidManifest.xml
    (cd apk.tmp && jar cfM0 ../puzzlegarden.apk.tmp AndroidManifest.xml assets) && mv puzzlegarden.apk.tmp puzzlegarden.apk
    rm -rf apk.tmp
fi

if [ ! -s server.jks ] || [ "$here/hosts" -nt server.jks ]; then
    san=$(grep -v '^#' "$here/hosts" | tr -s ' \t' '\n\n' | grep '\.' | grep -v '^127\.\|^::' | sort -u | sed 's/^/dns:/' | paste -sd,)
    rm -f server.jks trust.jks server.crt
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
        -ext "SAN=$san,dns:localhost,ip:127.0.0.1" -keystore server.jks -storetype JKS \
        -storepass stubpass -keypass stubpass >/dev/null 2>&1
    keytool -exportcert -rfc -alias stub -keystore server.jks -storepass stubpass -file server.crt >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file server.crt -keystore trust.jks -storetype JKS \
        -storepass changeit >/dev/null 2>&1
fi

#!/bin/sh
# Runs a command in a private network and mount namespace where stubs/hosts stands for /etc/hosts
# (every host the code names -> 127.0.0.1) and only loopback is up: the stand-in network.
# usage: stubs/netns.sh COMMAND [ARGS...]
here=$(cd "$(dirname "$0")" && pwd)
exec unshare --net --mount sh -c 'mount --bind "$0/hosts" /etc/hosts && ip link set lo up && exec "$@"' "$here" "$@"

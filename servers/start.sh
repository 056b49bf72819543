#!/bin/bash
# Starts the local servers that the program talks to, all on 127.0.0.1, each with its data under
# target/servers (or $BAMBOO_SERVERS_DIR): OpenLDAP slapd on 3389, Prosody (XMPP) on 5222, an
# SMTP sink on 2525 that appends every message it receives to smtp.log, and the stand-ins of
# stubs/servers, each logging what it receives to <name>.log: Apple's push gateway behind a SOCKS
# proxy on 1080, BlackBerry and Windows push on 7070, Google geocoding on 8089. A server that is
# running already is left alone. Installs the Debian packages it needs where they are missing.
set -e
cd "$(dirname "$0")/.."
DIR=${BAMBOO_SERVERS_DIR:-$PWD/target/servers}
mkdir -p "$DIR"

if ! command -v slapd >/dev/null && ! [ -x /usr/sbin/slapd ] || ! command -v prosody >/dev/null \
		|| ! /usr/bin/python3 -c 'import aiosmtpd' 2>/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends \
		slapd ldap-utils prosody python3-aiosmtpd >/dev/null
fi

running() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

# LDAP
# (its entries are kept from one start to the next, like the program's data)
if ! running "$DIR/ldap/slapd.pid"; then
	if [ ! -f "$DIR/ldap/data/data.mdb" ]; then
		rm -rf "$DIR/ldap" && mkdir -p "$DIR/ldap/config" "$DIR/ldap/data"
		sed "s#@DIR@#$DIR/ldap#g" servers/slapd-config.ldif > "$DIR/ldap/config.ldif"
		/usr/sbin/slapadd -q -n0 -F "$DIR/ldap/config" -l "$DIR/ldap/config.ldif"
		/usr/sbin/slapadd -q -n1 -F "$DIR/ldap/config" -l servers/slapd-data.ldif
	fi
	/usr/sbin/slapd -h ldap://127.0.0.1:3389/ -F "$DIR/ldap/config"
fi

# XMPP
if ! running "$DIR/xmpp/prosody.pid"; then
	mkdir -p "$DIR/xmpp/data"
	sed "s#@DIR@#$DIR/xmpp#g" servers/prosody.cfg.lua > "$DIR/xmpp/prosody.cfg.lua"
	prosody --config "$DIR/xmpp/prosody.cfg.lua"
fi

# SMTP sink
if ! running "$DIR/smtp.pid"; then
	nohup /usr/bin/python3 -m aiosmtpd -n -d -l 127.0.0.1:2525 >> "$DIR/smtp.log" 2>&1 &
	echo $! > "$DIR/smtp.pid"
fi

# Stand-ins
mkdir -p "$DIR/classes"
javac -nowarn --release 8 -d "$DIR/classes" stubs/servers/src/main/java/au/com/priritra/stubs/*.java
standin() {
	if ! running "$DIR/$1.pid"; then
		nohup java -Dapns.dir="$DIR/apns" -cp "$DIR/classes" "au.com.priritra.stubs.$2" $3 >> "$DIR/$1.log" 2>&1 &
		echo $! > "$DIR/$1.pid"
	fi
}
standin apns ApnsGatewayStandIn 1080
standin push PushStandIn 7070
standin geocoder GeocoderStandIn 8089

for port in 3389 5222 2525 1080 7070 8089; do
	for i in $(seq 50); do
		(echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break
		sleep 0.2
	done
done
echo "servers: LDAP 127.0.0.1:3389, XMPP 127.0.0.1:5222, SMTP 127.0.0.1:2525, APNs SOCKS 127.0.0.1:1080,"
echo "push 127.0.0.1:7070, geocoding 127.0.0.1:8089 (data and logs in $DIR)"

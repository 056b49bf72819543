-- Prosody for the local XMPP server: plain c2s on 127.0.0.1:5222, in-band registration for the
-- persons' accounts, and the e-mail domains used here as virtual hosts. @DIR@ is its folder.
data_path = "@DIR@/data"
pidfile = "@DIR@/prosody.pid"
daemonize = true
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }
modules_enabled = { "roster", "saslauth", "disco", "register", "legacyauth", "ping", "posix" }
allow_registration = true
min_seconds_between_registrations = 0
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
log = { info = "@DIR@/prosody.log" }

VirtualHost "localhost"
VirtualHost "mailhost.example"
VirtualHost "example.com"

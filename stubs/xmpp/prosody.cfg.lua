-- A private prosody for the app's chat: loopback only, no TLS, PLAIN login on the plain stream,
-- state on disk under target/xmpp/data. stubs/xmpp/start.sh passes the paths; the accounts come from the
-- stand-in server's data file (mod_stub_accounts).
run_as_root = true
daemonize = false
data_path = (os.getenv("XMPP_DIR") or "target/xmpp") .. "/data"
certificates = os.getenv("XMPP_DIR") or "target/xmpp"
plugin_paths = { os.getenv("XMPP_STUBS") or "stubs/xmpp" }
log = { { levels = { min = os.getenv("XMPP_LOG") or "info" }, to = "console" } }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
component_ports = { 5347 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
modules_enabled = { "disco", "roster", "saslauth", "vcard", "offline", "ping", "stub_accounts" }
modules_disabled = { "s2s", "tls", "posix" }

stub_data_file = os.getenv("XMPP_DATA") or "stubs/server/data.json"

VirtualHost "localhost"
-- The work-notice sender x@push.localhost: the stand-in server's XEP-0114 component (Store.notice).
Component "push.localhost"
	component_secret = "push"

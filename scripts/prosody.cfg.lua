-- The XMPP server of the tests: Debian's prosody on localhost, started by scripts/test.sh, which
-- sets XMPP_RUN to the folder of its certificate, data and log.
run_as_root = true
data_path = ENV_XMPP_RUN .. "/data"
log = { info = ENV_XMPP_RUN .. "/prosody.log" }
interfaces = { "127.0.0.1", "::1" }
c2s_ports = { 5222 }
s2s_ports = { }
c2s_require_encryption = true
certificates = ENV_XMPP_RUN
authentication = "internal_hashed"
storage = "internal"
modules_enabled = { "disco", "roster", "saslauth", "tls", "mam", "vcard" }
archive_expires_after = "1d"
default_archive_policy = true

VirtualHost "localhost"

VirtualHost "anon.localhost"
  authentication = "anonymous"

Component "conference.localhost" "muc"
  modules_enabled = { "muc_mam" }
  muc_room_locking = false
  muc_room_default_public_jids = true
  muc_log_by_default = true
  restrict_room_creation = false

-- Accounts of the stand-in server's users (username, MD5 of the password as sign-in saves it) on the chat
-- domain.
local json = require "util.json";
local hashes = require "util.hashes";
local usermanager = require "core.usermanager";

module:hook_global("server-started", function ()
	local f = assert(io.open(module:get_option_string("stub_data_file")));
	local data = json.decode(f:read("a"));
	f:close();
	for _, u in ipairs(data.users) do
		if u.username and u.password then
			usermanager.create_user(u.username, hashes.md5(u.password, true):upper(), module.host);
		end
	end
	module:log("info", "accounts ready");
end);

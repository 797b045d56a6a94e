-- Tables of the portal database that the gateway reads and writes.

CREATE TABLE IF NOT EXISTS gw_users (
	username TEXT PRIMARY KEY,
	fullname TEXT,
	email TEXT,
	account_id TEXT,
	provider TEXT,
	idp_username TEXT,
	role TEXT,
	preferred_view TEXT
);

CREATE TABLE IF NOT EXISTS gw_groups (
	group_id TEXT PRIMARY KEY,
	title TEXT UNIQUE,
	owner TEXT,
	provider TEXT,
	provider_group_name TEXT,
	account_id TEXT
);

CREATE TABLE IF NOT EXISTS gw_group_members (
	group_id TEXT NOT NULL REFERENCES gw_groups (group_id) ON DELETE CASCADE,
	username TEXT NOT NULL REFERENCES gw_users (username) ON DELETE CASCADE,
	member_type TEXT,
	PRIMARY KEY (group_id, username)
);

CREATE TABLE IF NOT EXISTS gw_servers (
	server_id TEXT PRIMARY KEY,
	account_id TEXT,
	name TEXT,
	url TEXT,
	admin_url TEXT,
	root BOOLEAN DEFAULT FALSE
);

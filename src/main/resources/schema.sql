create table ssl_config (web_server_certificate_alias text, ciphers text, protocols text);
insert into ssl_config values (null, null, null);
create table token_config (shared_key text);
create table registered_apps (app_id text primary key, hostname text, https boolean);
create table accounts (username text primary key, built_in boolean, password_reset_enabled boolean);

-- Stand-in seed for the feed user database: one statement per line (group 70 = sports feed; '.*' = every stream).
INSERT INTO soccer_feed_user_config (id, allowed_ip, max_connections) VALUES (1, '127.0.0.1;10.0.0.1-10.0.0.255', 1);
INSERT INTO soccer_feed_user_config (id, allowed_ip, max_connections) VALUES (2, '10.20.0.1-10.20.0.254', 2);
INSERT INTO soccer_feed_user_config (id, allowed_ip, max_connections) VALUES (3, '127.0.0.1', 50);
INSERT INTO feed_user (id, name) VALUES (1, 'sports_user');
INSERT INTO feed_user (id, name) VALUES (2, 'remote_user');
INSERT INTO feed_user (id, name) VALUES (3, 'sports_multi');
INSERT INTO feed_user_stream (user_id, idx, msg_group, stream_regex, config_id) VALUES (1, 0, 70, '.*', 1);
INSERT INTO feed_user_stream (user_id, idx, msg_group, stream_regex, config_id) VALUES (2, 0, 70, '.*', 2);
INSERT INTO feed_user_stream (user_id, idx, msg_group, stream_regex, config_id) VALUES (3, 0, 70, '.*', 3);

-- Venue map additions to the sample event's database (run after event_database.sql).
-- Hall A's front aisle: a straight walkway along the booth fronts from A10 to A30, so that from
-- A10 the far booth A30 is one stretch away while A20 is reached through the corridor.
INSERT INTO EDGE (uuid, node_a, node_b) VALUES
 ('ed9e0001-0000-4000-8000-000000000014', '0d0e0001-0000-4000-8000-000000000003', '0d0e0001-0000-4000-8000-000000000005');
-- Exhibitor logos for the map's logos layer, as the server replacement serves files (published with a PUT).
UPDATE BOOTH SET meg_table_image_full_url = 'http://127.0.0.1:18765/files/nordlicht-logo.png'
 WHERE uuid = 'b0070001-0000-4000-8000-000000000001';
UPDATE BOOTH SET meg_table_image_full_url = 'http://127.0.0.1:18765/files/circuit-garden-logo.png'
 WHERE uuid = 'b0070001-0000-4000-8000-000000000005';

-- Venue map additions to the sample event's database (run after event_database.sql).
-- Hall A's front aisle: a straight walkway along the booth fronts from A10 to A30, so that from
-- A10 the far booth A30 is one stretch away while A20 is reached through the corridor.
INSERT INTO EDGE (uuid, node_a, node_b) VALUES
 ('ed9e0001-0000-4000-8000-000000000014', '0d0e0001-0000-4000-8000-000000000003', '0d0e0001-0000-4000-8000-000000000005');

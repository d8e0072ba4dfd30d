-- The event database of the sample event ("android_data" package, file database.sqlite).
-- build/database.sh turns this file into database.sqlite. The schema holds the tables
-- MultiEventContentProvider names, with the columns the app reads and writes
-- (database.generated.EntityColumns). Times are epoch milliseconds (the event runs on
-- 10 and 11 May 2027, Berlin time); colours are decimal ARGB integers.

PRAGMA user_version = 2;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE EVENT (_id INTEGER PRIMARY KEY, uuid TEXT, name TEXT, short_name TEXT, description TEXT,
    start_time_epoch INTEGER, end_time_epoch INTEGER, km_jahr TEXT, km_veranstaltungsnummer TEXT, timestamp INTEGER);
CREATE TABLE VERSION (_id INTEGER PRIMARY KEY, uuid TEXT, name TEXT, version INTEGER, timestamp INTEGER);
CREATE TABLE TRACK (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, short_title TEXT, color INTEGER);
CREATE TABLE SESSION (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, row_top TEXT, row_bottom TEXT,
    detail_title TEXT, description TEXT, start_time_epoch INTEGER, end_time_epoch INTEGER,
    location TEXT, location_title TEXT, track_uuid TEXT, track_title TEXT, moderator TEXT, moderator_titles TEXT,
    parent TEXT, recommended INTEGER DEFAULT 0, sponsored_by TEXT, recurring_session TEXT, documents TEXT,
    survey_link TEXT, question_link TEXT, voting_link TEXT, topics TEXT,
    meg_table_image_full_url TEXT, meg_basic_detail_image_full_url TEXT, meg_detail_image_full_url TEXT,
    meg_full_image_full_url TEXT, km_art TEXT, km_dozent TEXT, km_themenschwerpunkt TEXT, external_id TEXT, timestamp INTEGER);
CREATE TABLE PERSON (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, row_top TEXT, row_bottom TEXT,
    first_name TEXT, last_name TEXT, full_name TEXT, position TEXT, company TEXT, description TEXT,
    meg_table_image_full_url TEXT, meg_basic_detail_image_full_url TEXT, meg_table_company_logo_full_url TEXT,
    documents TEXT, my_plan INTEGER DEFAULT 0, external_id TEXT, timestamp INTEGER);
-- who speaks at or moderates which session; category is the section of the session's people
CREATE TABLE MODERATOR (_id INTEGER PRIMARY KEY, uuid TEXT, person TEXT, sessionuuid TEXT, category TEXT);
-- rooms and halls; a row with a mapfloor is a map floor (display_as_map lists it under maps)
CREATE TABLE LOCATION (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, row_top TEXT, detail_title TEXT,
    description TEXT, annotation TEXT, display_as_map INTEGER DEFAULT 0, mapfloor INTEGER, floor_label TEXT,
    meg_basic_detail_image_full_url TEXT, timestamp INTEGER);
CREATE TABLE BOOTH (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, row_top TEXT, row_bottom TEXT,
    description TEXT, track_uuid TEXT, track_title TEXT, location_title TEXT, contact_person TEXT,
    top_sponsor INTEGER DEFAULT 0, first_product_category TEXT, documents TEXT, survey_link TEXT, question_link TEXT,
    voting_link TEXT, topics TEXT, portrait_image_full_url TEXT, portrait_summary TEXT, portrait_text TEXT,
    meg_table_image_full_url TEXT, meg_basic_detail_image_full_url TEXT, meg_detail_image_full_url TEXT,
    meg_full_image_full_url TEXT, external_id TEXT, timestamp INTEGER);
-- a booth's place: its location (hall), booth number and map annotation
CREATE TABLE BOOTH_LOCATION (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, booth TEXT, location TEXT, annotation TEXT,
    booth_number TEXT);
CREATE TABLE PRODUCT (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, row_top TEXT, description TEXT, booth TEXT,
    location_title TEXT, type TEXT, topics TEXT, meg_table_image_full_url TEXT, meg_basic_detail_image_full_url TEXT, external_id TEXT,
    timestamp INTEGER);
-- booths lists the uuids of the category's booths, comma-separated
CREATE TABLE PRODUCT_CATEGORY (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, row_top TEXT, parent_uuid TEXT,
    booths TEXT);
CREATE TABLE BRAND (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, description TEXT, booths TEXT);
CREATE TABLE DOCUMENT (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, row_top TEXT, description TEXT,
    file_full_url TEXT, filetype TEXT, timestamp INTEGER);
-- read is the one value the user changes (DatabaseUtils copies it into updated databases)
CREATE TABLE EVENT_NEWS (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, summary TEXT, description TEXT,
    link TEXT, pub_date TEXT, image_url TEXT, read INTEGER DEFAULT 0);
CREATE TABLE EVENT_NEWS_ENCLOSURES (_id INTEGER PRIMARY KEY, uuid TEXT, news_uuid TEXT, file_url TEXT, file_type TEXT);
-- one row per entity with contact data; several values are separated by "|"
CREATE TABLE CONTACT_DETAIL (_id INTEGER PRIMARY KEY, uuid TEXT, entity_uuid TEXT, title TEXT, company TEXT,
    address TEXT, city TEXT, zip TEXT, country TEXT, phone TEXT, fax TEXT, email TEXT, website TEXT);
CREATE TABLE SOCIAL_MEDIA (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, row_top TEXT, type TEXT, value TEXT,
    description TEXT);
-- the rows of the "more" tab; type tells what a row opens (detail, link, phone, image, market)
CREATE TABLE MORE_TAB (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, type TEXT, value TEXT, description TEXT,
    phone TEXT, website TEXT, email TEXT, meg_basic_detail_image_full_url TEXT);
-- flexible lists: items are the uuids (comma-separated) of rows of entity_type
CREATE TABLE LISTS (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, entity_type TEXT, items TEXT,
    highlight_on_maps INTEGER DEFAULT 0);
-- map shapes in coordinates normalized to the floor plan (0..1)
CREATE TABLE ANNOTATION (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, map_location TEXT, label TEXT, type TEXT,
    centroid_normalized TEXT, svg_path_normalized TEXT, bounding_box_normalized TEXT);
CREATE TABLE MAP_ANNOTATION (_id INTEGER PRIMARY KEY, uuid TEXT, map_location TEXT, annotation TEXT);
-- the navigation graph: nodes (entrances, booth doors, corridor points) and the edges between them
CREATE TABLE NODE (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, label TEXT, node_type TEXT, location TEXT, annotation TEXT,
    x_normalized TEXT, y_normalized TEXT);
CREATE TABLE EDGE (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, node_a TEXT, node_b TEXT);
-- computed routes, cached by the app: uuid is "source|destination", edges the edge uuids in order
CREATE TABLE SHORTEST_PATH (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE ON CONFLICT REPLACE, source TEXT, destination TEXT,
    weight REAL, edges TEXT, access INTEGER);
CREATE TABLE SURVEY (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, title TEXT, type TEXT, survey_data TEXT,
    first_page_html TEXT, first_page_button_text TEXT, last_page_html TEXT, last_page_button_text TEXT,
    last_page_button_target TEXT);
-- attendees live in the networking database; the event database keeps the table empty
CREATE TABLE ATTENDEES (_id INTEGER PRIMARY KEY, UUID TEXT, FIRST_NAME TEXT, LAST_NAME TEXT, COMPANY TEXT, POSITION TEXT,
    EMAIL TEXT);

INSERT INTO EVENT VALUES (1, '3f6b1c2e-8d4a-4e21-9a57-0c1d2e3f4a5b', 'Sample Expo 2027', 'Expo 27',
    'Two days of talks, workshops and exhibitors.', 1809932400000, 1810051200000, '2027', '101', 1796000000000);
INSERT INTO VERSION VALUES (1, '3f6b1c2e-8d4a-4e21-9a57-0c1d2e3f4a5b', 'android_data', 1, 1796000000000);

INSERT INTO TRACK VALUES
 (1, '7a0c0001-0000-4000-8000-000000000001', 'Technology', 'TECH', -14776091),
 (2, '7a0c0001-0000-4000-8000-000000000002', 'Business', 'BIZ', -12345273),
 (3, '7a0c0001-0000-4000-8000-000000000003', 'Design', 'DES', -291840),
 (4, '7a0c0001-0000-4000-8000-000000000004', 'Workshops', 'WS', -7461718);

INSERT INTO PERSON (_id, uuid, title, row_top, row_bottom, first_name, last_name, full_name, position, company,
    description, documents, my_plan) VALUES
 (1, '9e500001-0000-4000-8000-000000000001', 'Dr. Anna Berger', 'Anna Berger', 'Head of Research, Nordlicht Labs',
    'Anna', 'Berger', 'Anna Berger', 'Head of Research', 'Nordlicht Labs', '<p>Anna leads applied research on edge computing.</p>', NULL, 1),
 (2, '9e500001-0000-4000-8000-000000000002', 'Ben Okafor', 'Ben Okafor', 'CTO, Quayside Systems',
    'Ben', 'Okafor', 'Ben Okafor', 'CTO', 'Quayside Systems', '<p>Ben builds payment platforms.</p>', NULL, 0),
 (3, '9e500001-0000-4000-8000-000000000003', 'Clara Jansen', 'Clara Jansen', 'Design Lead, Formwerk',
    'Clara', 'Jansen', 'Clara Jansen', 'Design Lead', 'Formwerk', '<p>Clara designs calm interfaces.</p>', NULL, 0),
 (4, '9e500001-0000-4000-8000-000000000004', 'David Lindqvist', 'David Lindqvist', 'Founder, Brightside Ventures',
    'David', 'Lindqvist', 'David Lindqvist', 'Founder', 'Brightside Ventures', '<p>David invests in early-stage startups.</p>', NULL, 0),
 (5, '9e500001-0000-4000-8000-000000000005', 'Elena Rossi', 'Elena Rossi', 'Sales Director, Nordlicht Labs',
    'Elena', 'Rossi', 'Elena Rossi', 'Sales Director', 'Nordlicht Labs', '<p>Elena is the contact for Nordlicht Labs.</p>', NULL, 0),
 (6, '9e500001-0000-4000-8000-000000000006', 'Farid Haddad', 'Farid Haddad', 'Moderator, Tech Weekly',
    'Farid', 'Haddad', 'Farid Haddad', 'Moderator', 'Tech Weekly', '<p>Farid hosts the Tech Weekly podcast.</p>', NULL, 0);

INSERT INTO LOCATION (_id, uuid, title, row_top, detail_title, description, annotation, display_as_map, mapfloor,
    floor_label) VALUES
 (1, '10ca0001-0000-4000-8000-000000000001', 'Hall A', 'Hall A', 'Hall A - Ground floor', '<p>Exhibition hall with the main stage.</p>',
    NULL, 1, 0, 'Ground floor'),
 (2, '10ca0001-0000-4000-8000-000000000002', 'Hall B', 'Hall B', 'Hall B - First floor', '<p>Exhibition hall and workshop rooms.</p>',
    NULL, 1, 1, 'First floor'),
 (3, '10ca0001-0000-4000-8000-000000000003', 'Main Stage', 'Main Stage', 'Main Stage (Hall A)', '<p>Keynotes and panels.</p>',
    'a7700001-0000-4000-8000-000000000007', 0, NULL, NULL),
 (4, '10ca0001-0000-4000-8000-000000000004', 'Room 1.2', 'Room 1.2', 'Room 1.2 (Hall B)', '<p>Workshop room, 40 seats.</p>',
    'a7700001-0000-4000-8000-000000000008', 0, NULL, NULL);

INSERT INTO SESSION (_id, uuid, title, row_top, row_bottom, detail_title, description, start_time_epoch, end_time_epoch,
    location, location_title, track_uuid, track_title, moderator, moderator_titles, parent, recommended, sponsored_by,
    documents, survey_link, topics) VALUES
 (1, '5e550001-0000-4000-8000-000000000001', 'Opening Keynote: Computing at the Edge', 'Opening Keynote: Computing at the Edge',
    'Anna Berger, Farid Haddad', 'Opening Keynote', '<p>Why the next wave of computing happens close to the user.</p>',
    1809932400000, 1809937800000, '10ca0001-0000-4000-8000-000000000003', 'Main Stage',
    '7a0c0001-0000-4000-8000-000000000001', 'Technology', '9e500001-0000-4000-8000-000000000001,9e500001-0000-4000-8000-000000000006',
    'Anna Berger, Farid Haddad', NULL, 1, 'b0070001-0000-4000-8000-000000000001',
    'meglink://DOCUMENT/d0c00001-0000-4000-8000-000000000001', 'meglink://surveys/5a4e0001-0000-4000-8000-000000000001',
    '[{"name":"Edge computing","score":3}]'),
 (2, '5e550001-0000-4000-8000-000000000002', 'Payments Without Borders', 'Payments Without Borders', 'Ben Okafor',
    'Payments Without Borders', '<p>Lessons from running a cross-border payment platform.</p>', 1809937800000, 1809943200000,
    '10ca0001-0000-4000-8000-000000000003', 'Main Stage', '7a0c0001-0000-4000-8000-000000000002', 'Business',
    '9e500001-0000-4000-8000-000000000002', 'Ben Okafor', NULL, 0, NULL, NULL, NULL, NULL),
 (3, '5e550001-0000-4000-8000-000000000003', 'Designing Calm Interfaces', 'Designing Calm Interfaces', 'Clara Jansen',
    'Designing Calm Interfaces', '<p>Fewer notifications, more focus.</p>', 1809950400000, 1809955800000,
    '10ca0001-0000-4000-8000-000000000003', 'Main Stage', '7a0c0001-0000-4000-8000-000000000003', 'Design',
    '9e500001-0000-4000-8000-000000000003', 'Clara Jansen', NULL, 1, NULL, NULL, NULL, NULL),
 (4, '5e550001-0000-4000-8000-000000000004', 'Hands-on: Prototyping with Paper', 'Hands-on: Prototyping with Paper', 'Clara Jansen',
    'Prototyping with Paper', '<p>Bring a pen.</p>', 1809950400000, 1809961200000,
    '10ca0001-0000-4000-8000-000000000004', 'Room 1.2', '7a0c0001-0000-4000-8000-000000000004', 'Workshops',
    '9e500001-0000-4000-8000-000000000003', 'Clara Jansen', NULL, 0, NULL, NULL, NULL, NULL),
 (5, '5e550001-0000-4000-8000-000000000005', 'Part 1: Sketching', 'Part 1: Sketching', 'Clara Jansen',
    'Part 1: Sketching', '<p>First half of the workshop.</p>', 1809950400000, 1809955800000,
    '10ca0001-0000-4000-8000-000000000004', 'Room 1.2', '7a0c0001-0000-4000-8000-000000000004', 'Workshops',
    '9e500001-0000-4000-8000-000000000003', 'Clara Jansen', '5e550001-0000-4000-8000-000000000004', 0, NULL, NULL, NULL, NULL),
 (6, '5e550001-0000-4000-8000-000000000006', 'Part 2: Testing', 'Part 2: Testing', 'Clara Jansen',
    'Part 2: Testing', '<p>Second half of the workshop.</p>', 1809955800000, 1809961200000,
    '10ca0001-0000-4000-8000-000000000004', 'Room 1.2', '7a0c0001-0000-4000-8000-000000000004', 'Workshops',
    '9e500001-0000-4000-8000-000000000003', 'Clara Jansen', '5e550001-0000-4000-8000-000000000004', 0, NULL, NULL, NULL, NULL),
 (7, '5e550001-0000-4000-8000-000000000007', 'Panel: Funding the Edge', 'Panel: Funding the Edge',
    'David Lindqvist, Anna Berger, Farid Haddad', 'Panel: Funding the Edge', '<p>Investors and researchers on what comes next.</p>',
    1809961200000, 1809964800000, '10ca0001-0000-4000-8000-000000000003', 'Main Stage',
    '7a0c0001-0000-4000-8000-000000000002', 'Business',
    '9e500001-0000-4000-8000-000000000004,9e500001-0000-4000-8000-000000000001,9e500001-0000-4000-8000-000000000006',
    'David Lindqvist, Anna Berger, Farid Haddad', NULL, 0, 'b0070001-0000-4000-8000-000000000002', NULL, NULL, NULL),
 (8, '5e550001-0000-4000-8000-000000000008', 'Day Two Keynote: Secure by Default', 'Day Two Keynote: Secure by Default',
    'Ben Okafor', 'Day Two Keynote', '<p>Security that users never notice.</p>', 1810018800000, 1810024200000,
    '10ca0001-0000-4000-8000-000000000003', 'Main Stage', '7a0c0001-0000-4000-8000-000000000001', 'Technology',
    '9e500001-0000-4000-8000-000000000002', 'Ben Okafor', NULL, 1, NULL, NULL, NULL, NULL),
 (9, '5e550001-0000-4000-8000-000000000009', 'Startup Pitches', 'Startup Pitches', 'David Lindqvist, Farid Haddad',
    'Startup Pitches', '<p>Ten startups, three minutes each.</p>', 1810029600000, 1810036800000,
    '10ca0001-0000-4000-8000-000000000003', 'Main Stage', '7a0c0001-0000-4000-8000-000000000002', 'Business',
    '9e500001-0000-4000-8000-000000000004,9e500001-0000-4000-8000-000000000006', 'David Lindqvist, Farid Haddad', NULL, 0,
    NULL, NULL, NULL, NULL),
 (10, '5e550001-0000-4000-8000-000000000010', 'Design Systems at Scale', 'Design Systems at Scale', 'Clara Jansen',
    'Design Systems at Scale', '<p>One design system, twenty products.</p>', 1810036800000, 1810042200000,
    '10ca0001-0000-4000-8000-000000000004', 'Room 1.2', '7a0c0001-0000-4000-8000-000000000003', 'Design',
    '9e500001-0000-4000-8000-000000000003', 'Clara Jansen', NULL, 0, NULL, NULL, NULL, NULL),
 (11, '5e550001-0000-4000-8000-000000000011', 'Closing Remarks', 'Closing Remarks', 'Farid Haddad',
    'Closing Remarks', '<p>Thanks and see you next year.</p>', 1810047600000, 1810051200000,
    '10ca0001-0000-4000-8000-000000000003', 'Main Stage', NULL, NULL,
    '9e500001-0000-4000-8000-000000000006', 'Farid Haddad', NULL, 0, NULL, NULL, NULL, NULL);

INSERT INTO MODERATOR (uuid, person, sessionuuid, category) VALUES
 ('0d000001-0000-4000-8000-000000000001', '9e500001-0000-4000-8000-000000000001', '5e550001-0000-4000-8000-000000000001', 'speakers'),
 ('0d000001-0000-4000-8000-000000000002', '9e500001-0000-4000-8000-000000000006', '5e550001-0000-4000-8000-000000000001', 'moderators'),
 ('0d000001-0000-4000-8000-000000000003', '9e500001-0000-4000-8000-000000000002', '5e550001-0000-4000-8000-000000000002', 'speakers'),
 ('0d000001-0000-4000-8000-000000000004', '9e500001-0000-4000-8000-000000000003', '5e550001-0000-4000-8000-000000000003', 'speakers'),
 ('0d000001-0000-4000-8000-000000000005', '9e500001-0000-4000-8000-000000000003', '5e550001-0000-4000-8000-000000000004', 'speakers'),
 ('0d000001-0000-4000-8000-000000000006', '9e500001-0000-4000-8000-000000000004', '5e550001-0000-4000-8000-000000000007', 'speakers'),
 ('0d000001-0000-4000-8000-000000000007', '9e500001-0000-4000-8000-000000000001', '5e550001-0000-4000-8000-000000000007', 'speakers'),
 ('0d000001-0000-4000-8000-000000000008', '9e500001-0000-4000-8000-000000000006', '5e550001-0000-4000-8000-000000000007', 'moderators'),
 ('0d000001-0000-4000-8000-000000000009', '9e500001-0000-4000-8000-000000000002', '5e550001-0000-4000-8000-000000000008', 'speakers'),
 ('0d000001-0000-4000-8000-000000000010', '9e500001-0000-4000-8000-000000000004', '5e550001-0000-4000-8000-000000000009', 'speakers'),
 ('0d000001-0000-4000-8000-000000000011', '9e500001-0000-4000-8000-000000000006', '5e550001-0000-4000-8000-000000000009', 'moderators'),
 ('0d000001-0000-4000-8000-000000000012', '9e500001-0000-4000-8000-000000000003', '5e550001-0000-4000-8000-000000000010', 'speakers'),
 ('0d000001-0000-4000-8000-000000000013', '9e500001-0000-4000-8000-000000000006', '5e550001-0000-4000-8000-000000000011', 'moderators');

INSERT INTO BOOTH (_id, uuid, title, row_top, row_bottom, description, track_uuid, track_title, location_title,
    contact_person, top_sponsor, first_product_category, documents, portrait_summary, portrait_text) VALUES
 (1, 'b0070001-0000-4000-8000-000000000001', 'Nordlicht Labs', 'Nordlicht Labs', 'Hall A, A10',
    '<p>Edge computing hardware and software.</p>', '7a0c0001-0000-4000-8000-000000000001', 'Technology', 'Hall A',
    '9e500001-0000-4000-8000-000000000005', 1, 'Hardware', 'meglink://DOCUMENT/d0c00001-0000-4000-8000-000000000002',
    'Research-driven edge computing since 2015.', 'Nordlicht Labs grew out of a university lab and now ships edge servers to 30 countries.'),
 (2, 'b0070001-0000-4000-8000-000000000002', 'Quayside Systems', 'Quayside Systems', 'Hall A, A20',
    '<p>Payment platforms for marketplaces.</p>', '7a0c0001-0000-4000-8000-000000000002', 'Business', 'Hall A',
    '9e500001-0000-4000-8000-000000000002', 1, 'Software', NULL, NULL, NULL),
 (3, 'b0070001-0000-4000-8000-000000000003', 'Formwerk Studio', 'Formwerk Studio', 'Hall B, B05',
    '<p>Product design and research.</p>', '7a0c0001-0000-4000-8000-000000000003', 'Design', 'Hall B',
    '9e500001-0000-4000-8000-000000000003', 0, 'Services', NULL, NULL, NULL),
 (4, 'b0070001-0000-4000-8000-000000000004', 'Brightside Ventures', 'Brightside Ventures', 'Hall B, B12',
    '<p>Early-stage investors.</p>', '7a0c0001-0000-4000-8000-000000000002', 'Business', 'Hall B',
    '9e500001-0000-4000-8000-000000000004', 0, 'Services', NULL, NULL, NULL),
 (5, 'b0070001-0000-4000-8000-000000000005', 'Circuit Garden', 'Circuit Garden', 'Hall A, A30',
    '<p>Maker kits and sensors.</p>', '7a0c0001-0000-4000-8000-000000000001', 'Technology', 'Hall A',
    NULL, 0, 'Hardware', NULL, NULL, NULL),
 (6, 'b0070001-0000-4000-8000-000000000006', 'Paper & Pixel', 'Paper & Pixel', 'Hall B, B20',
    '<p>Stationery for designers.</p>', NULL, NULL, 'Hall B', NULL, 0, NULL, NULL, NULL, NULL);
-- Nordlicht's stand photo (a file on the server replacement: publish it with a PUT to show it)
UPDATE BOOTH SET meg_detail_image_full_url = 'http://127.0.0.1:18765/files/nordlicht-stand.png',
    meg_full_image_full_url = 'http://127.0.0.1:18765/files/nordlicht-stand.png' WHERE _id = 1;

INSERT INTO BOOTH_LOCATION VALUES
 (1, 'b10c0001-0000-4000-8000-000000000001', 'b0070001-0000-4000-8000-000000000001', '10ca0001-0000-4000-8000-000000000001', 'a7700001-0000-4000-8000-000000000001', 'A10'),
 (2, 'b10c0001-0000-4000-8000-000000000002', 'b0070001-0000-4000-8000-000000000002', '10ca0001-0000-4000-8000-000000000001', 'a7700001-0000-4000-8000-000000000002', 'A20'),
 (3, 'b10c0001-0000-4000-8000-000000000003', 'b0070001-0000-4000-8000-000000000005', '10ca0001-0000-4000-8000-000000000001', 'a7700001-0000-4000-8000-000000000003', 'A30'),
 (4, 'b10c0001-0000-4000-8000-000000000004', 'b0070001-0000-4000-8000-000000000003', '10ca0001-0000-4000-8000-000000000002', 'a7700001-0000-4000-8000-000000000004', 'B05'),
 (5, 'b10c0001-0000-4000-8000-000000000005', 'b0070001-0000-4000-8000-000000000004', '10ca0001-0000-4000-8000-000000000002', 'a7700001-0000-4000-8000-000000000005', 'B12'),
 (6, 'b10c0001-0000-4000-8000-000000000006', 'b0070001-0000-4000-8000-000000000006', '10ca0001-0000-4000-8000-000000000002', 'a7700001-0000-4000-8000-000000000006', 'B20'),
 (7, 'b10c0001-0000-4000-8000-000000000007', 'b0070001-0000-4000-8000-000000000001', '10ca0001-0000-4000-8000-000000000002', 'a7700001-0000-4000-8000-000000000006', 'B20');

INSERT INTO PRODUCT (_id, uuid, title, row_top, description, booth, location_title, type) VALUES
 (1, '9d0c0001-0000-4000-8000-000000000001', 'EdgeBox 3', 'EdgeBox 3', '<p>A fanless edge server.</p>', 'b0070001-0000-4000-8000-000000000001', 'Hall A', 'product'),
 (2, '9d0c0001-0000-4000-8000-000000000002', 'EdgeOS', 'EdgeOS', '<p>The operating system for EdgeBox.</p>', 'b0070001-0000-4000-8000-000000000001', 'Hall A', 'product'),
 (3, '9d0c0001-0000-4000-8000-000000000003', 'Quay Pay', 'Quay Pay', '<p>Split payments for marketplaces.</p>', 'b0070001-0000-4000-8000-000000000002', 'Hall A', 'product'),
 (4, '9d0c0001-0000-4000-8000-000000000004', 'Sensor Starter Kit', 'Sensor Starter Kit', '<p>Twelve sensors and a board.</p>', 'b0070001-0000-4000-8000-000000000005', 'Hall A', 'special'),
 (5, '9d0c0001-0000-4000-8000-000000000005', 'Sketch Pad A4', 'Sketch Pad A4', '<p>Dotted paper for wireframes.</p>', 'b0070001-0000-4000-8000-000000000006', 'Hall B', 'product');

INSERT INTO PRODUCT_CATEGORY VALUES
 (1, 'ca7e0001-0000-4000-8000-000000000001', 'Hardware', 'Hardware', NULL,
    'b0070001-0000-4000-8000-000000000001,b0070001-0000-4000-8000-000000000005'),
 (2, 'ca7e0001-0000-4000-8000-000000000002', 'Software', 'Software', '',
    'b0070001-0000-4000-8000-000000000001,b0070001-0000-4000-8000-000000000002'),
 (3, 'ca7e0001-0000-4000-8000-000000000003', 'Services', 'Services', NULL,
    'b0070001-0000-4000-8000-000000000003,b0070001-0000-4000-8000-000000000004'),
 (4, 'ca7e0001-0000-4000-8000-000000000004', 'Sensors', 'Sensors', 'ca7e0001-0000-4000-8000-000000000001',
    'b0070001-0000-4000-8000-000000000005');

INSERT INTO BRAND VALUES
 (1, 'b4a00001-0000-4000-8000-000000000001', 'EdgeBox', '<p>Nordlicht''s server line.</p>', 'b0070001-0000-4000-8000-000000000001'),
 (2, 'b4a00001-0000-4000-8000-000000000002', 'Makers United', '<p>Kits sold at two booths.</p>',
    'b0070001-0000-4000-8000-000000000005, b0070001-0000-4000-8000-000000000006');

INSERT INTO DOCUMENT VALUES
 (1, 'd0c00001-0000-4000-8000-000000000001', 'Keynote Slides', 'Keynote Slides', '<p>Slides of the opening keynote.</p>',
    'http://127.0.0.1:18765/files/keynote-slides.pdf', 'pdf', 1796000000000),
 (2, 'd0c00001-0000-4000-8000-000000000002', 'EdgeBox Datasheet', 'EdgeBox Datasheet', '<p>Specifications.</p>',
    'http://127.0.0.1:18765/files/edgebox-datasheet.pdf', 'pdf', 1796000000000),
 (3, 'd0c00001-0000-4000-8000-000000000003', 'Venue Walkthrough', 'Venue Walkthrough', '<p>A short video tour.</p>',
    'http://127.0.0.1:18765/files/venue-walkthrough.mp4', 'video', 1796000000000),
 (4, 'd0c00001-0000-4000-8000-000000000004', 'Programme (coming soon)', 'Programme (coming soon)', NULL, '', 'pdf', 1796000000000);

INSERT INTO EVENT_NEWS VALUES
 (1, '0e750001-0000-4000-8000-000000000001', 'Registration is open', 'Get your ticket now.',
    'Registration for Sample Expo 2027 is open. Early tickets are half price until January.',
    'http://127.0.0.1:18765/news/registration', '2026-11-02T09:00:00Z', NULL, 1),
 (2, '0e750001-0000-4000-8000-000000000002', 'Keynote speakers announced', 'Anna Berger opens the event.',
    'Anna Berger opens the event on 10 May; Ben Okafor speaks on day two.',
    'http://127.0.0.1:18765/news/keynotes', '2026-12-01T09:00:00Z', NULL, 0),
 (3, '0e750001-0000-4000-8000-000000000003', 'Floor plan online', 'Find your way around.',
    'The floor plans of Hall A and Hall B are in the app, with routes to every booth.',
    '', '2026-12-15T12:00:00Z', NULL, 0);
INSERT INTO EVENT_NEWS_ENCLOSURES VALUES
 (1, 'e0c10001-0000-4000-8000-000000000001', '0e750001-0000-4000-8000-000000000003', 'http://127.0.0.1:18765/files/floor-plan.pdf', 'application/pdf'),
 (2, 'e0c10001-0000-4000-8000-000000000002', '0e750001-0000-4000-8000-000000000003', 'http://127.0.0.1:18765/files/hall-a.png', 'image/png');

INSERT INTO CONTACT_DETAIL VALUES
 (1, 'c0de0001-0000-4000-8000-000000000001', 'b0070001-0000-4000-8000-000000000001', 'Nordlicht Labs', 'Nordlicht Labs GmbH',
    'Lichtstrasse 7', 'Hamburg', '20095', 'Germany', '+49 40 1234567', '+49 40 1234568',
    'info@nordlicht.example|sales@nordlicht.example', 'https://nordlicht.example'),
 (2, 'c0de0001-0000-4000-8000-000000000002', 'b0070001-0000-4000-8000-000000000002', 'Quayside Systems', 'Quayside Systems Ltd',
    '1 Harbour Road', 'Bristol', 'BS1 5AA', 'United Kingdom', '+44 117 4960000', NULL, 'hello@quayside.example', 'https://quayside.example'),
 (3, 'c0de0001-0000-4000-8000-000000000003', '9e500001-0000-4000-8000-000000000001', 'Anna Berger', 'Nordlicht Labs',
    NULL, 'Hamburg', NULL, 'Germany', NULL, NULL, 'anna.berger@nordlicht.example', NULL),
 (4, 'c0de0001-0000-4000-8000-000000000004', '0a0e0001-0000-4000-8000-000000000001', 'Event Office', 'Sample Expo GmbH',
    'Messeplatz 1', 'Berlin', '10117', 'Germany', '+49 30 5550100', NULL, 'office@expo.example', 'https://expo.example');

INSERT INTO SOCIAL_MEDIA VALUES
 (1, '50c10001-0000-4000-8000-000000000001', 'Follow us', 'Follow us', 'twitter', 'https://twitter.example/sampleexpo', NULL),
 (2, '50c10001-0000-4000-8000-000000000002', 'Photos', 'Photos', 'instagram', 'https://instagram.example/sampleexpo', NULL),
 (3, '50c10001-0000-4000-8000-000000000003', 'Videos', 'Videos', 'youtube', 'https://youtube.example/sampleexpo', NULL);

INSERT INTO MORE_TAB (_id, uuid, title, type, value, description, phone, website, email) VALUES
 (1, '0a0e0001-0000-4000-8000-000000000001', 'Contact', 'detail', NULL, '<p>The event office answers from 8:00.</p>',
    '+49 30 5550100', 'https://expo.example', 'office@expo.example'),
 (2, '0a0e0001-0000-4000-8000-000000000002', 'Website', 'link', 'https://expo.example', NULL, NULL, NULL, NULL),
 (3, '0a0e0001-0000-4000-8000-000000000003', 'Hotline', 'phone', '+49 30 5550199', NULL, NULL, NULL, NULL),
 (4, '0a0e0001-0000-4000-8000-000000000004', 'Arrival', 'detail', 'http://127.0.0.1:18765/files/arrival.pdf',
    '<p>By train: Messe Nord. By car: car park P3.</p>', NULL, NULL, NULL),
 (5, '0a0e0001-0000-4000-8000-000000000005', 'Hall plan', 'image', 'http://127.0.0.1:18765/files/hall-plan.png', NULL, NULL, NULL, NULL);

INSERT INTO LISTS VALUES
 (1, '11570001-0000-4000-8000-000000000001', 'Hardware Highlights', 'booths',
    'b0070001-0000-4000-8000-000000000001,b0070001-0000-4000-8000-000000000005', 1),
 (2, '11570001-0000-4000-8000-000000000002', 'Keynotes', 'sessions',
    '5e550001-0000-4000-8000-000000000001,5e550001-0000-4000-8000-000000000008', 0);

INSERT INTO ANNOTATION VALUES
 (1, 'a7700001-0000-4000-8000-000000000001', '10ca0001-0000-4000-8000-000000000001', 'A10', 'booth', '{"x":0.2,"y":0.3}',
    'M 0.1 0.2 L 0.3 0.2 L 0.3 0.4 L 0.1 0.4 Z', '{"x":0.1,"y":0.2,"w":0.2,"h":0.2}'),
 (2, 'a7700001-0000-4000-8000-000000000002', '10ca0001-0000-4000-8000-000000000001', 'A20', 'booth', '{"x":0.5,"y":0.3}',
    'M 0.4 0.2 L 0.6 0.2 L 0.6 0.4 L 0.4 0.4 Z', '{"x":0.4,"y":0.2,"w":0.2,"h":0.2}'),
 (3, 'a7700001-0000-4000-8000-000000000003', '10ca0001-0000-4000-8000-000000000001', 'A30', 'booth', '{"x":0.8,"y":0.3}',
    'M 0.7 0.2 L 0.9 0.2 L 0.9 0.4 L 0.7 0.4 Z', '{"x":0.7,"y":0.2,"w":0.2,"h":0.2}'),
 (4, 'a7700001-0000-4000-8000-000000000004', '10ca0001-0000-4000-8000-000000000002', 'B05', 'booth', '{"x":0.2,"y":0.6}',
    'M 0.1 0.5 L 0.3 0.5 L 0.3 0.7 L 0.1 0.7 Z', '{"x":0.1,"y":0.5,"w":0.2,"h":0.2}'),
 (5, 'a7700001-0000-4000-8000-000000000005', '10ca0001-0000-4000-8000-000000000002', 'B12', 'booth', '{"x":0.5,"y":0.6}',
    'M 0.4 0.5 L 0.6 0.5 L 0.6 0.7 L 0.4 0.7 Z', '{"x":0.4,"y":0.5,"w":0.2,"h":0.2}'),
 (6, 'a7700001-0000-4000-8000-000000000006', '10ca0001-0000-4000-8000-000000000002', 'B20', 'booth', '{"x":0.8,"y":0.6}',
    'M 0.7 0.5 L 0.9 0.5 L 0.9 0.7 L 0.7 0.7 Z', '{"x":0.7,"y":0.5,"w":0.2,"h":0.2}'),
 (7, 'a7700001-0000-4000-8000-000000000007', '10ca0001-0000-4000-8000-000000000001', 'Main Stage', 'room', '{"x":0.5,"y":0.8}',
    'M 0.3 0.7 L 0.7 0.7 L 0.7 0.9 L 0.3 0.9 Z', '{"x":0.3,"y":0.7,"w":0.4,"h":0.2}'),
 (8, 'a7700001-0000-4000-8000-000000000008', '10ca0001-0000-4000-8000-000000000002', 'Room 1.2', 'room', '{"x":0.5,"y":0.2}',
    'M 0.4 0.1 L 0.6 0.1 L 0.6 0.3 L 0.4 0.3 Z', '{"x":0.4,"y":0.1,"w":0.2,"h":0.2}');
INSERT INTO MAP_ANNOTATION (uuid, map_location, annotation)
    SELECT 'ma' || uuid, map_location, uuid FROM ANNOTATION;

-- Hall A: entrance - corridor - booths A10, A20, A30 and the main stage; the stairs lead to Hall B
INSERT INTO NODE VALUES
 (1, '0d0e0001-0000-4000-8000-000000000001', 'Main Entrance', 'entrance', '10ca0001-0000-4000-8000-000000000001', NULL, '0.5', '0.98'),
 (2, '0d0e0001-0000-4000-8000-000000000002', 'Corridor A', 'path', '10ca0001-0000-4000-8000-000000000001', NULL, '0.5', '0.5'),
 (3, '0d0e0001-0000-4000-8000-000000000003', 'A10', 'booth', '10ca0001-0000-4000-8000-000000000001', 'a7700001-0000-4000-8000-000000000001', '0.2', '0.45'),
 (4, '0d0e0001-0000-4000-8000-000000000004', 'A20', 'booth', '10ca0001-0000-4000-8000-000000000001', 'a7700001-0000-4000-8000-000000000002', '0.5', '0.45'),
 (5, '0d0e0001-0000-4000-8000-000000000005', 'A30', 'booth', '10ca0001-0000-4000-8000-000000000001', 'a7700001-0000-4000-8000-000000000003', '0.8', '0.45'),
 (6, '0d0e0001-0000-4000-8000-000000000006', 'Main Stage', 'room', '10ca0001-0000-4000-8000-000000000001', 'a7700001-0000-4000-8000-000000000007', '0.5', '0.7'),
 (7, '0d0e0001-0000-4000-8000-000000000007', 'Stairs A', 'stair', '10ca0001-0000-4000-8000-000000000001', NULL, '0.95', '0.5'),
 (8, '0d0e0001-0000-4000-8000-000000000008', 'Stairs B', 'stair', '10ca0001-0000-4000-8000-000000000002', NULL, '0.95', '0.505'),
 (9, '0d0e0001-0000-4000-8000-000000000009', 'Corridor B', 'path', '10ca0001-0000-4000-8000-000000000002', NULL, '0.5', '0.4'),
 (10, '0d0e0001-0000-4000-8000-000000000010', 'B05', 'booth', '10ca0001-0000-4000-8000-000000000002', 'a7700001-0000-4000-8000-000000000004', '0.2', '0.45'),
 (11, '0d0e0001-0000-4000-8000-000000000011', 'B12', 'booth', '10ca0001-0000-4000-8000-000000000002', 'a7700001-0000-4000-8000-000000000005', '0.5', '0.45'),
 (12, '0d0e0001-0000-4000-8000-000000000012', 'B20', 'booth', '10ca0001-0000-4000-8000-000000000002', 'a7700001-0000-4000-8000-000000000006', '0.8', '0.45'),
 (13, '0d0e0001-0000-4000-8000-000000000013', 'Room 1.2', 'room', '10ca0001-0000-4000-8000-000000000002', 'a7700001-0000-4000-8000-000000000008', '0.5', '0.3'),
 (14, '0d0e0001-0000-4000-8000-000000000014', 'East Entrance', 'entrance', '10ca0001-0000-4000-8000-000000000001', NULL, '0.98', '0.9');
INSERT INTO EDGE VALUES
 (1, 'ed9e0001-0000-4000-8000-000000000001', '0d0e0001-0000-4000-8000-000000000001', '0d0e0001-0000-4000-8000-000000000006'),
 (2, 'ed9e0001-0000-4000-8000-000000000002', '0d0e0001-0000-4000-8000-000000000006', '0d0e0001-0000-4000-8000-000000000002'),
 (3, 'ed9e0001-0000-4000-8000-000000000003', '0d0e0001-0000-4000-8000-000000000002', '0d0e0001-0000-4000-8000-000000000003'),
 (4, 'ed9e0001-0000-4000-8000-000000000004', '0d0e0001-0000-4000-8000-000000000002', '0d0e0001-0000-4000-8000-000000000004'),
 (5, 'ed9e0001-0000-4000-8000-000000000005', '0d0e0001-0000-4000-8000-000000000002', '0d0e0001-0000-4000-8000-000000000005'),
 (6, 'ed9e0001-0000-4000-8000-000000000006', '0d0e0001-0000-4000-8000-000000000005', '0d0e0001-0000-4000-8000-000000000007'),
 (7, 'ed9e0001-0000-4000-8000-000000000007', '0d0e0001-0000-4000-8000-000000000007', '0d0e0001-0000-4000-8000-000000000008'),
 (8, 'ed9e0001-0000-4000-8000-000000000008', '0d0e0001-0000-4000-8000-000000000008', '0d0e0001-0000-4000-8000-000000000009'),
 (9, 'ed9e0001-0000-4000-8000-000000000009', '0d0e0001-0000-4000-8000-000000000009', '0d0e0001-0000-4000-8000-000000000010'),
 (10, 'ed9e0001-0000-4000-8000-000000000010', '0d0e0001-0000-4000-8000-000000000009', '0d0e0001-0000-4000-8000-000000000011'),
 (11, 'ed9e0001-0000-4000-8000-000000000011', '0d0e0001-0000-4000-8000-000000000009', '0d0e0001-0000-4000-8000-000000000012'),
 (12, 'ed9e0001-0000-4000-8000-000000000012', '0d0e0001-0000-4000-8000-000000000009', '0d0e0001-0000-4000-8000-000000000013'),
 (13, 'ed9e0001-0000-4000-8000-000000000013', '0d0e0001-0000-4000-8000-000000000014', '0d0e0001-0000-4000-8000-000000000007');
-- the route from the main entrance to booth A10, as the app caches it
INSERT INTO SHORTEST_PATH VALUES
 (1, '0d0e0001-0000-4000-8000-000000000001|0d0e0001-0000-4000-8000-000000000003', '0d0e0001-0000-4000-8000-000000000001',
    '0d0e0001-0000-4000-8000-000000000003', 0.7841,
    'ed9e0001-0000-4000-8000-000000000001,ed9e0001-0000-4000-8000-000000000002,ed9e0001-0000-4000-8000-000000000003', 1);

INSERT INTO SURVEY VALUES
 (1, '5a4e0001-0000-4000-8000-000000000001', 'Keynote Feedback', 'survey',
    '{"title":"Keynote Feedback","pages":[{"name":"page1","elements":[
      {"type":"radiogroup","name":"5a4e0001-q1","title":"How did you like the keynote?","choices":["Very much","It was fine","Not at all"],"isRequired":true},
      {"type":"comment","name":"5a4e0001-q2","title":"What should we change next year?"}]}]}',
    '<p>Two questions about the opening keynote.</p>', 'Start', '<p>Thank you!</p>', 'Done', 'meglink://home_screen/collection');

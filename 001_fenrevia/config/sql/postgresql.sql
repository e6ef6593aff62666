-- Tables that SQL output writes to (Database section: text_table, image_table), for PostgreSQL
CREATE TABLE IF NOT EXISTS storypad_text (name VARCHAR(255), text TEXT);
CREATE TABLE IF NOT EXISTS storypad_images (name VARCHAR(255), image BYTEA);

-- Tables that SQL output writes to (Database section: text_table, image_table), for MySQL/MariaDB
CREATE TABLE IF NOT EXISTS storypad_text (name VARCHAR(255), text LONGTEXT);
CREATE TABLE IF NOT EXISTS storypad_images (name VARCHAR(255), image LONGBLOB);

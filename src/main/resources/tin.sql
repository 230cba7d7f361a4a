-- Table tin, read by Node: column 1 tin, 2 first name, 3 last name, 4 misctext
CREATE TABLE IF NOT EXISTS tin (
    tin varchar(20) PRIMARY KEY,
    firstname varchar(100),
    lastname varchar(100),
    misctext varchar(1000)
);

-- Readable source of the ANFR support base the download stand-in serves (built with SQLite, then xz-compressed).
-- Version: the last row gives the version number and the label the app shows. One table per operator code;
-- the app reads them by column position (SERVERS.md A2). user_version 1 is the app's own helper version.
PRAGMA user_version = 1;
CREATE TABLE Version (ID INTEGER PRIMARY KEY AUTOINCREMENT, Version INTEGER, Date TEXT);
INSERT INTO Version (Version, Date) VALUES (240601, '01/06/2024');
CREATE TABLE '20801' (ID INTEGER PRIMARY KEY, AnfrID INTEGER, adr_full TEXT, LAT REAL, LON REAL, Act INTEGER,
    F4G TEXT, D4G TEXT, F5G TEXT, D5G TEXT, Haut INTEGER, Azimuth TEXT);
INSERT INTO '20801' VALUES (1, 123456, 'Tour, 1 rue de la Gare 35000 Rennes', 48.1035, -1.6723, 1,
    '800,1800,2600', '2014-03-01,2015-06-10,2016-01-20', '3500', '2021-05-04', 32, '20,140,260');
CREATE TABLE '20810' (ID INTEGER PRIMARY KEY, AnfrID INTEGER, adr_full TEXT, LAT REAL, LON REAL, Act INTEGER,
    F4G TEXT, D4G TEXT, F5G TEXT, D5G TEXT, Haut INTEGER, Azimuth TEXT);
INSERT INTO '20810' VALUES (1, 123456, 'Tour, 1 rue de la Gare 35000 Rennes', 48.1035, -1.6723, 1,
    '800,2100', '2014-05-01,2017-02-13', '', '', 30, '0,120,240');
CREATE TABLE '20815' (ID INTEGER PRIMARY KEY, AnfrID INTEGER, adr_full TEXT, LAT REAL, LON REAL, Act INTEGER,
    F4G TEXT, D4G TEXT, F5G TEXT, D5G TEXT, Haut INTEGER, Azimuth TEXT);
INSERT INTO '20815' VALUES (1, 7770001, 'Toit-terrasse, 8 place du Parlement 35000 Rennes', 48.1119, -1.6798, 0,
    '700,2600', '2018-09-01,2018-09-01', '', '', 21, '90,270');
CREATE TABLE '20820' (ID INTEGER PRIMARY KEY, AnfrID INTEGER, adr_full TEXT, LAT REAL, LON REAL, Act INTEGER,
    F4G TEXT, D4G TEXT, F5G TEXT, D5G TEXT, Haut INTEGER, Azimuth TEXT);
INSERT INTO '20820' VALUES (1, 234567, 'Pylone, lieu-dit La Lande 35510 Cesson', 48.1201, -1.6020, 1,
    '800,1800', '2013-11-05,2013-11-05', '3500', '2022-01-12', 40, '30,150,270');
CREATE TABLE '99999' (ID INTEGER PRIMARY KEY, AnfrID INTEGER, adr_full TEXT, LAT REAL, LON REAL, Act INTEGER,
    F4G TEXT, D4G TEXT, F5G TEXT, D5G TEXT, Haut INTEGER, Azimuth TEXT, OP TEXT);
INSERT INTO '99999' VALUES (1, 345678, 'Pylone, route du Port 97400 Saint-Denis', -20.8789, 55.4481, 1,
    '800,1800', '2016-04-02,2016-04-02', '', '', 36, '0,180', 'SRR');

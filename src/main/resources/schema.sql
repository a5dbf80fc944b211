-- Measures of the stations (AlertUtils.getLast2Measures). The code* columns hold the station's numeric id.
-- qualification null or 1 marks a valid measure. In chroniques_brutes, typeid -1 is the piezometric level (valeurngf*).
CREATE TABLE IF NOT EXISTS chroniques_hydro (
  codestation INT NOT NULL, typeid INT NOT NULL, datemesure TIMESTAMP NOT NULL,
  valeurmesure DOUBLE PRECISION, valeurmesurecorrigee DOUBLE PRECISION, qualification INT,
  PRIMARY KEY (codestation, typeid, datemesure));
CREATE TABLE IF NOT EXISTS chroniques_brutes (
  codepiezometre INT NOT NULL, typeid INT NOT NULL, datemesure TIMESTAMP NOT NULL,
  valeurmesure DOUBLE PRECISION, valeurmesurecorrigee DOUBLE PRECISION,
  valeurngf DOUBLE PRECISION, valeurngfcorrigee DOUBLE PRECISION, qualification INT,
  PRIMARY KEY (codepiezometre, typeid, datemesure));
CREATE TABLE IF NOT EXISTS chroniques_pluvio (
  codepluviometre INT NOT NULL, typeid INT NOT NULL, datemesure TIMESTAMP NOT NULL,
  valeurmesure DOUBLE PRECISION, valeurmesurecorrigee DOUBLE PRECISION, qualification INT,
  PRIMARY KEY (codepluviometre, typeid, datemesure));

-- Events of the stations (AlertUtils): one open event (datecloture null) per job and subject.
CREATE TABLE IF NOT EXISTS evenements_hydro (
  codestation INT NOT NULL, numero DOUBLE PRECISION NOT NULL, dateevenement TIMESTAMP, heureevenement TIMESTAMP,
  type VARCHAR, probleme VARCHAR, datemaj TIMESTAMP, loginmaj VARCHAR, datecloture TIMESTAMP,
  PRIMARY KEY (codestation, numero));
CREATE TABLE IF NOT EXISTS evenements (
  codepiezometre INT NOT NULL, numero DOUBLE PRECISION NOT NULL, dateevenement TIMESTAMP, heureevenement TIMESTAMP,
  type VARCHAR, probleme VARCHAR, datemaj TIMESTAMP, loginmaj VARCHAR, datecloture TIMESTAMP,
  PRIMARY KEY (codepiezometre, numero));
CREATE TABLE IF NOT EXISTS evenements_pluvio (
  codepluviometre INT NOT NULL, numero DOUBLE PRECISION NOT NULL, dateevenement TIMESTAMP, heureevenement TIMESTAMP,
  type VARCHAR, probleme VARCHAR, datemaj TIMESTAMP, loginmaj VARCHAR, datecloture TIMESTAMP,
  PRIMARY KEY (codepluviometre, numero));
-- The project's own tables of the RSEau (Optirrig) results. Column order matters: the DAOs read rseau_results and rseau_sg_doses by position.
CREATE TABLE IF NOT EXISTS rseau_results (date timestamp NOT NULL, landid int NOT NULL, sparedwateramount double precision,
  parsimonyscore double precision, eee double precision, waterstressscore int, waterstressday timestamp, previouseee double precision,
  nexteee double precision, pse double precision, previouspse double precision, nextpse double precision);
CREATE TABLE IF NOT EXISTS rseau_strategies (landid int NOT NULL, namestrategy varchar(255) NOT NULL, date timestamp, dose double precision,
  gain double precision, gainnote varchar(255));
CREATE TABLE IF NOT EXISTS rseau_sg_doses (date timestamp NOT NULL, dose double precision NOT NULL);
-- Pollution sources: parameters, activities, the rate (note) of each activity for each parameter, and the
-- installations that run the activities.
CREATE TABLE IF NOT EXISTS pollution_parameters (codeparametre VARCHAR PRIMARY KEY, nomparametre VARCHAR);
CREATE TABLE IF NOT EXISTS pollution_activities (codeactivite VARCHAR PRIMARY KEY, libelleactivite VARCHAR, categorieactivite BIGINT);
CREATE TABLE IF NOT EXISTS pollution_activity_parameters (codeactivite VARCHAR NOT NULL, codeparametre VARCHAR NOT NULL, note INT,
  PRIMARY KEY (codeactivite, codeparametre));
-- idstep: the treatment plant (STEP) the installation is linked to.
CREATE TABLE IF NOT EXISTS pollution_installations (identifiantinstallation VARCHAR PRIMARY KEY, nom VARCHAR, codecommune VARCHAR,
  nomcommune VARCHAR, x DOUBLE PRECISION, y DOUBLE PRECISION, typeprojection DOUBLE PRECISION, icpe BOOLEAN,
  conventiondeversement BOOLEAN, actif BOOLEAN, idstep BIGINT);
-- The activities of an installation, each over its period (datedebut, datefin, NULL for open).
CREATE TABLE IF NOT EXISTS pollution_installation_activities (identifiantinstallation VARCHAR NOT NULL, codeactivite VARCHAR NOT NULL,
  datedebut TIMESTAMP, datefin TIMESTAMP);

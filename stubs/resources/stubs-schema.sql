-- Stand-in tables of the stations (fr.aquasys.daeau.{hydrometry, piezometry, pluviometry, station} stand-ins).
-- station_type texts are "hydrometry", "piezometry" and "pluviometry".
CREATE TABLE IF NOT EXISTS stations_hydro (id INT PRIMARY KEY, code VARCHAR NOT NULL, nom VARCHAR);
CREATE TABLE IF NOT EXISTS piezometres (id INT PRIMARY KEY, code VARCHAR NOT NULL, nom VARCHAR);
CREATE TABLE IF NOT EXISTS pluviometres (id INT PRIMARY KEY, code VARCHAR NOT NULL, nom VARCHAR);
CREATE TABLE IF NOT EXISTS station_data_types (station_type VARCHAR NOT NULL, id INT NOT NULL, nom VARCHAR,
  PRIMARY KEY (station_type, id));
-- is_overrun "1": crossed upwards. data_type: the typeid, as text, null for every type. monthNN replaces valeur in month NN.
CREATE TABLE IF NOT EXISTS station_thresholds (id SERIAL PRIMARY KEY, station_type VARCHAR NOT NULL,
  station_code VARCHAR NOT NULL, nom VARCHAR, valeur DOUBLE PRECISION, is_overrun VARCHAR, data_type VARCHAR,
  html_color VARCHAR, color INT,
  month01 DOUBLE PRECISION, month02 DOUBLE PRECISION, month03 DOUBLE PRECISION, month04 DOUBLE PRECISION,
  month05 DOUBLE PRECISION, month06 DOUBLE PRECISION, month07 DOUBLE PRECISION, month08 DOUBLE PRECISION,
  month09 DOUBLE PRECISION, month10 DOUBLE PRECISION, month11 DOUBLE PRECISION, month12 DOUBLE PRECISION);
-- NGF altitude of a piezometer's measuring point from start_date.
CREATE TABLE IF NOT EXISTS piezometer_landmarks (codepiezometre INT NOT NULL, start_date TIMESTAMP, end_date TIMESTAMP,
  altitude DOUBLE PRECISION NOT NULL);
-- Station type codes: 1 piezometry, 2 pluviometry.
CREATE TABLE IF NOT EXISTS station_links (station_type INT NOT NULL, station_code VARCHAR NOT NULL,
  linked_station_type INT NOT NULL, linked_station_id INT NOT NULL);
-- observation_type 1: observation of modality list 4, else of list 5.
CREATE TABLE IF NOT EXISTS hydro_observations (id SERIAL PRIMARY KEY, codestation INT NOT NULL,
  observation_date TIMESTAMP, observation_code VARCHAR, observation_type INT);
CREATE TABLE IF NOT EXISTS watermasses (code VARCHAR PRIMARY KEY, nom VARCHAR);
CREATE TABLE IF NOT EXISTS aquifers (code VARCHAR PRIMARY KEY, nom VARCHAR);
CREATE TABLE IF NOT EXISTS station_watermass_links (station_type VARCHAR NOT NULL, station_id INT NOT NULL,
  watermass_code VARCHAR NOT NULL);
CREATE TABLE IF NOT EXISTS station_aquifer_links (station_type VARCHAR NOT NULL, station_id INT NOT NULL,
  aquifer_code VARCHAR NOT NULL);
-- Stand-in tables of the maker's iaeau DAOs: prediction models, predictions and their scores, learnings, map indicators, generic measures.
CREATE TABLE IF NOT EXISTS iaeau_models (idmodel serial PRIMARY KEY, idstation int NOT NULL, stationtype varchar(20) NOT NULL,
  typeid int NOT NULL, typemodel varchar(50) NOT NULL, name varchar(255), params text, chaincode varchar(100), horizon int,
  horizonmode varchar(10), calculationmode varchar(20), simulationdate timestamp, simulationenddate timestamp, recurperiod varchar(10),
  status int, jobexecutionid bigint, scheduled boolean, updatelogin varchar(50), updatedate timestamp);
CREATE TABLE IF NOT EXISTS iaeau_pred_measures (id bigserial PRIMARY KEY, stationtype varchar(20) NOT NULL, idstation int NOT NULL,
  typeid int NOT NULL, idmodel int, modeltype varchar(50), source varchar(255) NOT NULL, horizonclass varchar(255),
  simulationdate timestamp NOT NULL, date timestamp NOT NULL, value double precision, minvalue double precision, maxvalue double precision,
  gap double precision, horizon int NOT NULL, horizonmode varchar(10) NOT NULL, effectivehorizon int NOT NULL DEFAULT 0,
  learning boolean NOT NULL DEFAULT false, insertdate timestamp NOT NULL, updatedate timestamp NOT NULL, updatelogin varchar(50) NOT NULL);
CREATE TABLE IF NOT EXISTS iaeau_pred_perfs (stationtype varchar(20) NOT NULL, idstation int NOT NULL, stationcode varchar(50), typeid int NOT NULL,
  idmodel int NOT NULL, modeltype varchar(50), effectivehorizon int NOT NULL, nb int, mae double precision, rmse double precision,
  bias double precision, jobexecutionid bigint, updatedate timestamp, PRIMARY KEY (stationtype, idstation, typeid, idmodel, effectivehorizon));
CREATE TABLE IF NOT EXISTS iaeau_learnings (id serial PRIMARY KEY, idstation int NOT NULL, stationtype int, modeltype varchar(50),
  apprentissageid varchar(100) NOT NULL, learningdate timestamp NOT NULL, enddate timestamp, login varchar(50), status int NOT NULL,
  comment text, idmodel int NOT NULL);
CREATE TABLE IF NOT EXISTS iaeau_calculated_indicators (indicatortype varchar(30) NOT NULL, mapsituationid int NOT NULL,
  stationtype varchar(20) NOT NULL, stationid int NOT NULL, simulationdate timestamp NOT NULL, date timestamp NOT NULL,
  thresholdname varchar(255), thresholdvalue double precision, resultclass varchar(100), trend int, comment varchar(255), extravalues text,
  updatedate timestamp);
CREATE TABLE IF NOT EXISTS generic_measures (id bigserial PRIMARY KEY, objecttype int NOT NULL, objectid int NOT NULL, measuretype int NOT NULL,
  date timestamp, value double precision, valuestr varchar(255), valuestr2 text, value1 double precision, value2 double precision,
  value3 double precision, value4 double precision, updatedate timestamp, updatelogin varchar(50));
-- Stand-in tables of the maker's data-access layer (administration, agri_mobile, referentials, map situations).
CREATE TABLE IF NOT EXISTS sieau_parameters (parameter VARCHAR PRIMARY KEY, module VARCHAR, value VARCHAR);

CREATE TABLE IF NOT EXISTS exploitations (id BIGINT PRIMARY KEY, login VARCHAR, operator_code BIGINT);
CREATE TABLE IF NOT EXISTS exploitation_lands (exploitation_id BIGINT NOT NULL, land_id INT NOT NULL, area DOUBLE PRECISION);
CREATE TABLE IF NOT EXISTS exploitation_samplings (exploitation_id BIGINT NOT NULL, installation_id BIGINT);
CREATE TABLE IF NOT EXISTS counter_volumes (installation_id INT NOT NULL, date TIMESTAMP NOT NULL, volume DOUBLE PRECISION);

CREATE TABLE IF NOT EXISTS cities (code VARCHAR PRIMARY KEY, name VARCHAR);
CREATE TABLE IF NOT EXISTS contributors (id INT PRIMARY KEY, name VARCHAR);
CREATE TABLE IF NOT EXISTS sandre_codes (field VARCHAR NOT NULL, code VARCHAR NOT NULL, name VARCHAR, reference VARCHAR, PRIMARY KEY (field, code));

-- status: 0 waiting for a manual run, 1 done, 2 failed. calcultype 'daily' marks a scheduled map.
CREATE TABLE IF NOT EXISTS map_situations (id SERIAL PRIMARY KEY, stationtype VARCHAR NOT NULL, name VARCHAR,
  indicatortype VARCHAR, typeid INT, params TEXT, calcultype VARCHAR, startperiod TIMESTAMP, endperiod TIMESTAMP,
  recurrence VARCHAR, usepredict BOOLEAN, exportcsv BOOLEAN, status INT, progress DOUBLE PRECISION, nbresults INT,
  simulationdate TIMESTAMP, lastexecution TIMESTAMP);
-- Town and coordinates of a station, as the map situation results show them.
CREATE TABLE IF NOT EXISTS station_locations (stationtype VARCHAR NOT NULL, stationid INT NOT NULL, towncode VARCHAR,
  x DOUBLE PRECISION, y DOUBLE PRECISION, projection INT, PRIMARY KEY (stationtype, stationid));

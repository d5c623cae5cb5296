-- Input of the market calendar job (stand-in for the source systems' tables): the parameters of
-- the staging database and the daily rates of asset control, on working days only.
create database if not exists calnono;
create database if not exists staging;
create table if not exists staging.parametros (nom_parametro string, val_parametro string)
row format delimited fields terminated by ',';
load data local inpath 'stubs/input/parametros.csv' overwrite into table staging.parametros;
create table if not exists calnono.asset_control_floating (cod_especie_ac string, fec_dato string, val_tasa decimal(20,10))
row format delimited fields terminated by ',';
load data local inpath 'stubs/input/asset_control_floating.csv' overwrite into table calnono.asset_control_floating;
create table if not exists calnono.asset_control_curves (cod_especie_ac string, fec_dato string, val_tasa decimal(20,10))
row format delimited fields terminated by ',';
load data local inpath 'stubs/input/asset_control_curves.csv' overwrite into table calnono.asset_control_curves;

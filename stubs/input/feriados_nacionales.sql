-- Input of the calendar job (stand-in for the source system's table): the national holidays.
create database if not exists calnono;
create table if not exists calnono.feriados_nacionales (
  supra_source string, fec_festivo string, cod_tip_festivo string, cod_autonomia string,
  cod_pin string, cod_empresa string, dia_semana string, desc_festivo string,
  timest_ult_mod string, cod_entidad_ult_mod string, cod_sucursal_ult_mod string,
  cod_terminal_ult_mod string, cod_usuario_modificacion string)
partitioned by (data_date_part string)
row format delimited fields terminated by ',';
load data local inpath 'stubs/input/feriados_nacionales.csv'
overwrite into table calnono.feriados_nacionales partition (data_date_part = '20241201');

-- Test input: a market calendar whose last row is 28 November 2024, and the rates of 29 November
-- (loaded into both asset control tables; each query picks its own cod_especie_ac).
create table if not exists calnono.cm_noviembre (
  fec_info string, coef_tasa_carry decimal(38,18), coef_tasa_carry_alco_mnac decimal(38,18),
  coef_tasa_carry_alco_mext decimal(38,18), coef_factor_indexacion decimal(38,18),
  coef_factor_acumulado decimal(38,18), coef_factor_indexacion_especies decimal(38,18),
  coef_factor_acumulado_especies decimal(38,18), coef_factor_indexacion_alco_mnac decimal(38,18),
  coef_factor_indexacion_alco_mext decimal(38,18), coef_factor_acumulado_alco_mnac decimal(38,18),
  coef_factor_acumulado_alco_mext decimal(38,18), coef_factor_indexacion_especies_alco_mnac decimal(38,18),
  coef_factor_indexacion_especies_alco_mext decimal(38,18), coef_factor_acumulado_especies_alco_mnac decimal(38,18),
  coef_factor_acumulado_especies_alco_mext decimal(38,18), data_date_part string,
  coef_tasa_carry_derivados_vencidos decimal(38,18), coef_factor_indexacion_derivados_vencidos decimal(38,18),
  coef_factor_acumulado_derivados_vencidos decimal(38,18))
row format delimited fields terminated by ',';
load data local inpath '002_mercado/src/test/resources/cm_noviembre.csv' overwrite into table calnono.cm_noviembre;
load data local inpath '002_mercado/src/test/resources/rates_20241129.csv' into table calnono.asset_control_floating;
load data local inpath '002_mercado/src/test/resources/rates_20241129.csv' into table calnono.asset_control_curves;

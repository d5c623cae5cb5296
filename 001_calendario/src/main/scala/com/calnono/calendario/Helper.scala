/*
 * Builds Spark UDFs for calendar days: a holiday flag from the English weekday abbreviation and a
 * holiday code, a working-day flag that is 0 only for input 1, and a description that replaces
 * weekend rows with Spanish day names.
 */
package com.calnono.calendario

import org.apache.spark.sql.UserDefinedFunction
import org.apache.spark.sql.functions.{udf}

object Helper {

  def getFlagLaborable: UserDefinedFunction = {
    // Only 1 maps to 0; any other value, including 2, gives 1.
    udf((flag_feriado: Int) => flag_feriado match{
      case 1 => 0
      case _ => 1
    })
  }

  def getFlagFeriado: UserDefinedFunction = {
    // Weekends give 1 whatever cod_tip_festivo holds; null inputs give 0.
    udf((nombre_dia_semana_eng: String, cod_tip_festivo: String) =>
      if(nombre_dia_semana_eng == "Sat")
        1
      else if (nombre_dia_semana_eng == "Sun")
        1
      else if (cod_tip_festivo == "1")
        1
      else 0)
  }

  def fillSabDom: UserDefinedFunction = {
    // Matching is exact and case-sensitive, so "sat" or "Saturday" returns desc_festivo unchanged,
    // null included.
    udf((nombre_dia_semana_eng: String, desc_festivo: String) =>
      if(nombre_dia_semana_eng == "Sat")
        "SÁBADO"
      else if (nombre_dia_semana_eng == "Sun")
        "DOMINGO"
      else desc_festivo)
  }
}

/*
 * Reads a load date, database and table names and a date range from a Typesafe Config, and builds
 * query strings by filling placeholders in the configured templates with those values.
 */
package com.calnono.calendario.config

import com.typesafe.config.Config

class CalendarioSettings(config: Config) {


  val loadDate= config.getString("load_date")
  val database= config.getString("database")
  val table= config.getString("table")

  /**
   * Must stay below loadDate, database and table, because vals initialise top to bottom and an
   * earlier placement would pass replace uninitialised nulls.
   */
  val createCalendario = this.replace(config.getString("queries.createCalendario"))
  val tableFeriadosNacionales = this.replace(config.getString("queries.tableFeriadosNacionales"))

  val outputTable = database + '.' + table

  val from_date = config.getString("from_date")
  val to_date = config.getString("to_date")

  // Fills the ${loadDate}, ${database} and ${table} placeholders of a query template
  private def replace(sql: String) = {
    sql
      .replaceAllLiterally("${loadDate}", loadDate)
      .replaceAllLiterally("${database}", database)
      .replaceAllLiterally("${table}", table)
  }
}

/*
 * Reads job settings from a Typesafe Config and turns SQL templates into runnable queries by
 * replacing the ${loadDate}, ${DBName}, ${stagingDB} and ${fullQualifiedTableName} markers. Each
 * query is resolved once, at construction, and kept as a string field.
 */
package com.calnono.calendario.mercado

import com.typesafe.config.Config

class PropertiesManager(config: Config) {

  /**
   * Fields initialise in declaration order, and the query fields call replace methods that read
   * loadDate, outputDatabase, stagingDB and fullQualifiedTableName. Those values must stay
   * declared above the queries that use them. A missing key makes getString throw, so construction
   * fails.
   */
  val loadDate: String = config.getString("load_date")
  val outputDatabase: String = config.getString("database")
  val outputTable: String = config.getString("table")
  val stagingDB: String = config.getString("stagingDB")
  val fecStart: String = config.getString("fecStart")
  val cargaInicial: String = config.getString("cargaInicial")
  val check_asset_control: String = replace(config.getString("queries.check_asset_control"))
  val cruce_asset_control: String = replaceDBName(config.getString("queries.cruce_asset_control"))
  val check_asset_control_curves: String = replace(config.getString("queries.check_asset_control_curves"))
  val cruce_asset_control_curves: String = replaceDBName(config.getString("queries.cruce_asset_control_curves"))
  val cruce_cal_mercado: String = replace(config.getString("queries.cruce_cal_mercado"))
  val fullQualifiedTableName: String = outputDatabase + "." + outputTable
  /**
   * Substitutes loadDate and DBName first, then stagingDB.
   */
  val parametersTable: String = replaceStagingDB(replace(config.getString("queries.parametersTable")))
  val tableCalendario: String = replace(config.getString("queries.tableCalendario"))
  val tableCalendarioMercadoActual: String = replaceFullQualifiedTableName(config.getString("queries.tableCalendarioMercadoActual"))
  val createCalendarioMercado: String = replaceFullQualifiedTableName(config.getString("queries.createCalendarioMercado"))

  def replace(sql: String): String = {
    replaceDBName(replaceLoadDate(sql))
  }

  def replaceLoadDate(sql: String): String = {
    // Replaces every occurrence literally, so the braces and dollar sign are not read as regex
    // syntax.
    sql.replaceAllLiterally("${loadDate}", loadDate)
  }

  /**
   * Removes newlines before splitting on commas but keeps spaces, so "a," then a newline then " b"
   * gives "a" and " b".
   */
  def prepareColumns(string: String): Seq[String] = string.replaceAll("\n", "").split(",").toSeq

  def replaceFullQualifiedTableName(sql : String) : String = {
    sql.replaceAllLiterally("${fullQualifiedTableName}", fullQualifiedTableName)
  }

  def replaceDBName(sql : String) : String = {
    sql.replaceAllLiterally("${DBName}", outputDatabase)
  }

  def replaceTableName(sql : String) : String = {
    sql.replaceAllLiterally("${tableName}", outputTable)
  }

  def replaceStagingDB(sql : String) : String = {
    sql.replaceAllLiterally("${stagingDB}", stagingDB)
  }

}

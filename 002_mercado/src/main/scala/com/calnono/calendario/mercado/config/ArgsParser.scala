/*
 * Defines the scopt parser for the market calendar job's command line and the Args it fills. Each
 * option's action copies its value into one field of the Args that parse starts from. The c, d, s,
 * j and g options are required. The e and i options are optional, so their fields keep the
 * defaults "" and "FALSE" when absent. Leaving out a required option makes parse return None.
 */
package com.calnono.calendario.mercado.config

/**
  * Maneja los parámetros de ejecución del proceso
  */
object ArgsParser extends scopt.OptionParser[Args]("CalendarioMercadoEngine") {
  head("Proceso calendario mercado", "1.0")

  // A missing or wrong option prints the usage along with the error.
  override def showUsageOnError: Boolean = true

  opt[String]('c', "config") required() valueName "<config file>" action { (value, config) =>
    config.copy(cfgFile = value)
  } text "Config file path"

  opt[String]('d', "date") required() valueName "<date>" action { (value, config) =>
    config.copy(loadDate = value)
  } text "La fecha de carga en formato YYYYMMDD"

  // This option is not required, so executionDate stays "" unless -e is given.
  opt[String]('e', "execution-date") valueName "<date>" action { (value, config) =>
    config.copy(executionDate = value)
  } text "La fecha de ejecución en formato YYYYMMDD"

  opt[String]('s', "db") required() valueName "<data base>" action { (value, config) =>
    config.copy(database = value)
  } text "El nombre de la base de datos"

  opt[String]('j', "table") required() valueName "<table name>" action { (value, config) =>
    config.copy(table = value)
  } text "El nombre de la tabla"

  // Required like c, d, s and j, so a call without -g fails to parse.
  opt[String]('g', "staging-db") required() valueName "<staging data base>" action { (value, config) =>
    config.copy(stagingDB = value)
  } text "El nombre de la base de datos de staging (tabla de parámetros)"

  // The value is stored as given, with no check against TRUE or FALSE.
  opt[String]('i', "carga-inicial") valueName "<TRUE|FALSE>" action { (value, config) =>
    config.copy(cargaInicial = value)
  } text "TRUE para la carga inicial; cualquier otro valor es la ejecución diaria"

  help("help").text("Muestra esta ayuda")

}

/**
  * Parámetros de ejecución del proceso
  */
case class Args(cfgFile: String = "calendarioMercado.conf",
                loadDate: String = "",
                executionDate: String = "",
                database: String = "",
                table: String = "",
                stagingDB: String = "",
                cargaInicial: String = "FALSE")

package com.calnono.calendario.config

/**
  * Maneja los parámetros de ejecución del proceso
  */
object ArgsParser extends scopt.OptionParser[Args]("CalendarioEngine") {
  head("Proceso calendario", "1.0")

  // A missing or wrong option prints the usage along with the error.
  override def showUsageOnError: Boolean = true

  // All four options are required, so a successful parse never keeps the Args defaults for them;
  // checkpointdir has no option and is never set by this parser.
  opt[String]('c', "config") required() valueName "<config file>" action { (value, config) =>
    config.copy(cfgFile = value)
  } text "Config file path"

  opt[String]('d', "date") required() valueName "<date>" action { (value, config) =>
    config.copy(loadDate = value)
  } text "La fecha de carga en formato YYYYMMDD"

  opt[String]('s', "db") required() valueName "<data base>" action { (value, config) =>
    config.copy(database = value)
  } text "El nombre de la base de datos"

  opt[String]('j', "table") required() valueName "<table name>" action { (value, config) =>
    config.copy(table = value)
  } text "El nombre de la tabla"

  help("help").text("Muestra esta ayuda")

}

/**
  * Parámetros de ejecución del proceso
  */
case class Args(cfgFile: String = "calendario.conf",
                loadDate: String = "",
                database: String = "",
                table: String = "",
                checkpointdir: String = "")

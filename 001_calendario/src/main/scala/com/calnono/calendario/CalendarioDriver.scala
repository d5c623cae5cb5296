package com.calnono.calendario

import java.io._

import com.calnono.supra.core.config.ConfigFunctions._
import com.calnono.supra.core.spark.util.SparkContextUtil._
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.calnono.calendario.config.ArgsParser
import com.calnono.calendario.config.Args
import com.typesafe.config.{Config, ConfigFactory}

/**
  * Inicializa el contexto de Spark y trae los recursos de acuerdo a los parametros de ejecución
  *
  * Corresponde a la clase que tiene el método main traer los recursos para conctruir el procesos ETL
  *
  */
object CalendarioDriver extends HdfsFunctions {
  val DRIVER_APP_NAME = "Calendario Spark Driver"

  /**
    * Punto de entrada al proceso.
    *
    * Si no se inicia con los parámetros correctos se saldrá del proceso con sys.exit(1).
    *
    * @param args Argumentos del proceso
    *             -c Archivo de propiedades
    *             -d Fecha de carga de datos
    *             -s Nombre de la base de datos
    *             -j Nombre de la tabla
    */
  def main(args: Array[String]): Unit = {
    // parse yields None when an option is missing or invalid, and the process then exits with code
    // 1 before Spark starts.
    ArgsParser.parse(args, Args()).fold(sys.exit(1)) {
      parsedArgs =>

        withHiveContext(DRIVER_APP_NAME) {
          sqlContext =>

            // A path starting with "hdfs", in any case, is streamed from HDFS; ConfigFactory.load
            // takes any other value as a classpath resource name, not a filesystem path.
            val conf = if (parsedArgs.cfgFile.toLowerCase().startsWith("hdfs")) {
              withHdfsFile(sqlContext.sparkContext.getConf, parsedArgs.cfgFile)({
                hdfsFile =>
                  ConfigFactory.parseReader(new InputStreamReader(hdfsFile))
              })
            } else {
              ConfigFactory.load(parsedArgs.cfgFile)
            }

            sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
            // Makes Spark read Hive Parquet tables through the Hive SerDe instead of its built-in
            // reader.
            sqlContext.setConf("spark.sql.hive.convertMetastoreParquet", "false")
            sqlContext.setConf("spark.sql.tungsten.enabled", "false")
            sqlContext.sparkContext.setLogLevel("WARN")

            CalendarioJob.run(loadParams(conf, parsedArgs))(sqlContext)
        }
    }
  }

  /**
    * Método para inicializar la configuración inicial del proceso.
    *
    * @param config     Configuración inicial del proceso
    * @param parsedArgs Argumentos de ejecución del proceso
    * @return Configuración "calendario" con la fecha de carga, la base de datos y la tabla
    */
  def loadParams(config: Config, parsedArgs: Args): Config = {
    // Throws if the configuration has no "calendario" section; the command-line values replace any
    // keys of the same name there.
    config.getConfig("calendario")
      .withValue("load_date", parsedArgs.loadDate)
      .withValue("database", parsedArgs.database)
      .withValue("table", parsedArgs.table)
  }
}

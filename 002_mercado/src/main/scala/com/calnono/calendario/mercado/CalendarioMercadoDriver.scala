/*
 * Starts the market calendar Spark job: it parses command-line arguments, exiting with status 1
 * when parsing fails, then inside a Hive context loads configuration, sets SQL options and calls
 * CalendarioMercadoJob.run. loadParams narrows the config to the calendarioMercado section and
 * overlays the parsed arguments, so the job reads both from one Config.
 */
package com.calnono.calendario.mercado

import java.io.InputStreamReader

import com.calnono.calendario.mercado.config.{Args, ArgsParser}
import com.calnono.supra.core.config.ConfigFunctions._
import com.calnono.supra.core.spark.util.SparkContextUtil
import com.calnono.supra.core.spark.util.hdfs.HdfsFunctions
import com.typesafe.config.{Config, ConfigFactory}

object CalendarioMercadoDriver extends HdfsFunctions {

    val DRIVER_APP_NAME: String = "Calendario Mercado Spark Driver"

    def main(args: Array[String]) {
        ArgsParser.parse(args, Args()).fold(sys.exit(1)) { parsedArgs =>
            SparkContextUtil.withHiveContext(DRIVER_APP_NAME) { sqlContext =>
                // A path starting with hdfs in any case is read as a stream from HDFS; any other
                // value goes to ConfigFactory.load, which treats it as a resource name.
                val conf = if (parsedArgs.cfgFile.toLowerCase.startsWith("hdfs")) {
                    withHdfsFile(sqlContext.sparkContext.getConf, parsedArgs.cfgFile) { hdfsFile =>
                        ConfigFactory.parseReader(new InputStreamReader(hdfsFile))
                    }
                } else ConfigFactory.load(parsedArgs.cfgFile)

                sqlContext.setConf("hive.exec.dynamic.partition.mode", "nonstrict")
                sqlContext.setConf("spark.sql.hive.convertMetastoreParquet", "false")
                sqlContext.setConf("spark.sql.tungsten.enabled","false")
                sqlContext.sparkContext.setLogLevel("WARN")

                CalendarioMercadoJob.run(loadParams(conf, parsedArgs))(sqlContext)
            }
        }
    }

    def loadParams(config: Config, parsedArgs: Args): Config = {
        // getConfig throws if the calendarioMercado section is missing.
        config.getConfig("calendarioMercado")
        .withValue("load_date", parsedArgs.loadDate)
        .withValue("execution_date", parsedArgs.executionDate)
        .withValue("database", parsedArgs.database)
        .withValue("table", parsedArgs.table)
        .withValue("stagingDB", parsedArgs.stagingDB)
        .withValue("cargaInicial", parsedArgs.cargaInicial)
    }
}

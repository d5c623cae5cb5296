/*
 * Computes a market calendar for the configured load date and writes it to the output table
 * through Spark SQL. run loads settings into a PropertiesManager and hands a shared mutable map of
 * records to loadCalendario. It then runs either the initial-load or the daily calculation on that
 * map and calls the local save with the load date. save turns the map into a DataFrame and refuses
 * to write if any accumulated factor is null. Otherwise it trims the load date and later days when
 * that date is already present, creates the table when it is missing, and appends the new rows.
 */
package com.calnono.calendario.mercado

import com.calnono.calendario.mercado.CalendarioMercadoDSL._
import com.calnono.supra.core.spark.util.SQLSparkJob
import com.typesafe.config.Config
import org.apache.log4j.Logger
import org.apache.spark.sql.types.{DecimalType, StringType, StructField, StructType}
import org.apache.spark.sql.{Row, SQLContext, SaveMode}

import scala.collection.mutable

object CalendarioMercadoJob extends SQLSparkJob {

  /**
   * In the code shown, the map changes only through the loadCalendario call, so save must run
   * after calculateItems or calculateItemsCargaInicial, or it writes whatever the map holds at
   * that moment.
   */
  override def run(config: Config)(implicit sqlContext: SQLContext): Unit = {
    val properties = new PropertiesManager(config)
    // Shared by reference: loadCalendario gets this same instance, and save reads only its values,
    // while the keys appear only in the final printout.
    val calendarRecords = mutable.HashMap.empty[String, CalendarRecord]
    val logger: Logger = Logger.getLogger(this.getClass.getName)
    logger.info("Load date " + properties.loadDate)

    //Inicialización del calendario de mercado buscando la tabla. Elimina el último día (reprocesos) o inicializa desde cero (no hay tabla creada)
    def save(date: String): Unit = {

      logger.info(" save calendarMercado")

      // Values are positional and must follow the schema order below. fec_info is written twice,
      // the second time as data_date_part. A null coefficient is written as null, and the check
      // below rejects a null accumulated factor before the table is touched.
      val recordMap = calendarRecords.map(calendarRecord =>
        Row.fromSeq(Seq(calendarRecord._2.fec_info,
          if (Option(calendarRecord._2.coefTasaCarry).isDefined) calendarRecord._2.coefTasaCarry.bigDecimal else null,
          if (Option(calendarRecord._2.coefTasaCarryAlcoMnac).isDefined) calendarRecord._2.coefTasaCarryAlcoMnac.bigDecimal else null,
          if (Option(calendarRecord._2.coefTasaCarryAlcoMext).isDefined) calendarRecord._2.coefTasaCarryAlcoMext.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorIndexacion).isDefined) calendarRecord._2.coefFactorIndexacion.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorAcumulado).isDefined) calendarRecord._2.coefFactorAcumulado.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorIndexacionEspecies).isDefined) calendarRecord._2.coefFactorIndexacionEspecies.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorAcumuladoEspecies).isDefined) calendarRecord._2.coefFactorAcumuladoEspecies.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorIndexacionAlcoMnac).isDefined) calendarRecord._2.coefFactorIndexacionAlcoMnac.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorIndexacionAlcoMext).isDefined) calendarRecord._2.coefFactorIndexacionAlcoMext.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorAcumuladoAlcoMnac).isDefined) calendarRecord._2.coefFactorAcumuladoAlcoMnac.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorAcumuladoAlcoMext).isDefined) calendarRecord._2.coefFactorAcumuladoAlcoMext.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorIndexacionEspeciesAlcoMnac).isDefined) calendarRecord._2.coefFactorIndexacionEspeciesAlcoMnac.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorIndexacionEspeciesAlcoMext).isDefined) calendarRecord._2.coefFactorIndexacionEspeciesAlcoMext.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorAcumuladoEspeciesAlcoMnac).isDefined) calendarRecord._2.coefFactorAcumuladoEspeciesAlcoMnac.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorAcumuladoEspeciesAlcoMext).isDefined) calendarRecord._2.coefFactorAcumuladoEspeciesAlcoMext.bigDecimal else null,
          calendarRecord._2.fec_info,
          if (Option(calendarRecord._2.coefTasaCarryDerivadosVencidos).isDefined) calendarRecord._2.coefTasaCarryDerivadosVencidos.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorIndexacionDerivadosVencidos).isDefined) calendarRecord._2.coefFactorIndexacionDerivadosVencidos.bigDecimal else null,
          if (Option(calendarRecord._2.coefFactorAcumuladoDerivadosVencidos).isDefined) calendarRecord._2.coefFactorAcumuladoDerivadosVencidos.bigDecimal else null
        )))

      // Row values bind to this schema by position, not by name, so a column added here needs a
      // value at the same index in recordMap. DecimalType(38, 18) keeps 38 digits, 18 of them
      // after the point, which leaves 20 for the integer part.
      val esquemaCalendarioMercado = StructType(
        Seq(
          StructField("fec_info", StringType, false),
          StructField("coef_tasa_carry", DecimalType(38, 18), true),
          StructField("coefTasaCarryAlcoMnac", DecimalType(38, 18), true),
          StructField("coefTasaCarryAlcoMext", DecimalType(38, 18), true),
          StructField("coef_factor_indexacion", DecimalType(38, 18), true),
          StructField("coef_factor_acumulado", DecimalType(38, 18), true),
          StructField("coef_factor_indexacion_especie", DecimalType(38, 18), true),
          StructField("coef_factor_acumulado_especie", DecimalType(38, 18), true),
          StructField("coef_factor_indexacion_alco_mnac", DecimalType(38, 18), true),
          StructField("coef_factor_indexacion_alco_mext", DecimalType(38, 18), true),
          StructField("coef_factor_acumulado_alco_mnac", DecimalType(38, 18), true),
          StructField("coef_factor_acumulado_alco_mext", DecimalType(38, 18), true),
          StructField("coef_factor_indexacion_especies_alco_mnac", DecimalType(38, 18), true),
          StructField("coef_factor_indexacion_especies_alco_mext", DecimalType(38, 18), true),
          StructField("coef_factor_acumulado_especies_alco_mnac", DecimalType(38, 18), true),
          StructField("coef_factor_acumulado_especies_alco_mext", DecimalType(38, 18), true),
          StructField("data_date_part", StringType, true),
          StructField("coef_tasa_carry_derivados_vencidos", DecimalType(38, 18), true),
          StructField("coef_factor_indexacion_derivados_vencidos", DecimalType(38, 18), true),
          StructField("coef_factor_acumulado_derivados_vencidos", DecimalType(38, 18), true)
        )
      )

      // The map lives on the driver, and toSeq copies its entries into a local sequence that
      // parallelize distributes. Row order follows the HashMap's iteration order, not the date.
      val calendarRecordsRDD = sqlContext.sparkContext.parallelize(recordMap.toSeq)
      // The schema is applied lazily, so a value that does not fit its column surfaces at the
      // first action, the count() below.
      val calendarioRecordsDF = sqlContext.createDataFrame(calendarRecordsRDD, esquemaCalendarioMercado)

      //Volcamos el calendario a la tabla de salida
      if (calendarioRecordsDF
            .where("coef_factor_acumulado is null " +
              "or coef_factor_acumulado_especie is null " +
              "or coef_factor_acumulado_alco_mnac is null " +
              "or coef_factor_acumulado_alco_mext is null " +
              "or coef_factor_acumulado_especies_alco_mnac is null " +
              "or coef_factor_acumulado_especies_alco_mext is null").count() > 0) {
        // Thrown before the output table is looked up, read or written, so a failed run leaves the
        // table unchanged.
        throw new Exception("Hay valores nulos en los coef_factor_acumulado. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
      } else {
        // Looks the table up in the output database's catalog, ignoring case, to choose between
        // trimming an existing table and creating a new one.
        if (sqlContext.tableNames(properties.outputDatabase).exists(_.equalsIgnoreCase(properties.outputTable))) {

          val qryCalendarioMercadoActual: String = properties.tableCalendarioMercadoActual
          val calendarioMercadoActual = sqlContext.sql(qryCalendarioMercadoActual)
          logger.info("QUERY: " + qryCalendarioMercadoActual)

          // Matching is exact text equality, so the date from config and the stored fec_info must
          // use the same format. When the date is new, existing rows are kept untouched.
          if (!calendarioMercadoActual.filter("fec_info = '" + date + "'").rdd.isEmpty()) {
            logger.info("Es un reproceso. Borrando la tabla hasta el dia actual...")
            // Keeps only rows whose fec_info sorts before date as text, so the reprocessed day and
            // every later day are removed. For example, reprocessing day D over rows D-1, D and
            // D+1 leaves only D-1 before the append. Text order matches date order for zero-padded
            // year-first formats.
            calendarioMercadoActual.filter("fec_info < '" + date + "'")
              .write.mode(SaveMode.Overwrite)
              .insertInto(properties.fullQualifiedTableName)
          }
        } else {
          logger.info(" creating calendario Mercado")
          // insertInto maps columns by position, so this DDL's column order must match
          // esquemaCalendarioMercado.
          sqlContext.sql(properties.createCalendarioMercado)
        }
        // Reached on every path that passes the null check: after trimming, after creating the
        // table, or when the table exists and the date is new.
        calendarioRecordsDF
                  .write.mode("append")
                  .insertInto(properties.fullQualifiedTableName)
        logger.info("CalendarRecords inserted")
      }
    }

    // Case-sensitive match, so any other value, including lowercase true, takes the daily path.
    // The two branches differ only in the calculation method they call.
    if (properties.cargaInicial == "TRUE") {
      //En el caso de carga inicial cargamos el calendario de mercado con los valores de las tablas Parámetros y calendario.
      loadCalendario()(sqlContext, logger, properties, calendarRecords).calculateItemsCargaInicial(properties.loadDate)
      //Generar tabla de salida
      save(properties.loadDate)
      //Mostramos el resultado por pantalla
      for ((k, v) <- calendarRecords) printf("key: %s, value: %s\n", k, v)
    } else {
      //En cualquier otro caso cargamos el calendario de mercado con los valores de las tablas Parámetros y calendario.
      loadCalendario()(sqlContext, logger, properties, calendarRecords).calculateItems(properties.loadDate)
      //Generar tabla de salida
      save(properties.loadDate)
      //Mostramos el resultado por pantalla
      for ((k, v) <- calendarRecords) printf("key: %s, value: %s\n", k, v)
    }
  }
}

/*
 * Fills a shared map of CalendarRecord entries, keyed by date string, with daily market
 * coefficients derived from a calendar DataFrame. For one date, computeCoefTasaCarry fetches a
 * rate per operation type from asset-control tables and marks the day as feriado when no rate
 * joins. computeCoefFactorIndexacion turns each rate into a factor 1 + rate / base, and
 * computeCoefFactorAcumulado chains factors from the previous calendar row. calculateItems runs
 * these steps in that order, then moves on to following rows whose flag_feriado is 1. The
 * CargaInicial variants differ only in how they treat December dates, and the companion object
 * builds an instance from the newest calendario partition.
 */
package com.calnono.calendario.mercado

import scala.collection.Map
import scala.language.implicitConversions
import scala.util.{Failure, Success, Try}
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.log4j.Logger
import scala.collection.mutable.HashMap

/**
 * Wraps the calendar DataFrame, whose first column is read as an Int row number and which also
 * carries fec_info, row_num, flag_feriado and laborable_anterior_yyyymmdd. Every result goes into
 * the implicit calendarRecords map, which is shared by reference with the caller. Records written
 * for one date are therefore read back when later dates are processed, whether in the same
 * recursion or in a later call on the same map.
 */
class CalendarioMercadoDSL(dataframe: DataFrame)
                            (implicit sqlContext: SQLContext,
                             logger: Logger,
                             properties: PropertiesManager,
                             calendarRecords: HashMap[String, CalendarRecord]) {

  /**
   * properties.parametersTable is handed to sqlContext.sql, so it holds query text rather than a
   * bare table name. It runs once each time an instance is built, and that includes every implicit
   * conversion in the companion object.
   */
  val parametersTable: DataFrame = sqlContext.sql(properties.parametersTable)
  /**
   * Collects the first two string columns to the driver as key -> value. With duplicate keys only
   * one value is kept. Every later parameters(...) lookup throws NoSuchElementException when its
   * key is absent from the table.
   */
  val parameters: Map[String, String] = parametersTable.map(row => (row.getString(0),row.getString(1))).collectAsMap()
  /**
   * Message used when a non-empty join result cannot be read as (fec_info, coef_tasa). The
   * original cause is not attached.
   */
  val excMsg: String = "Tenemos un error???"

  /**
   * Computes every coefficient for date and stores it in calendarRecords, then continues with the
   * next calendar row only when that row's flag_feriado equals 1. One call therefore covers a day
   * plus the run of holiday rows right after it. E.g. if rows 10, 11 and 12 are date, a holiday
   * and a working day, the call handles rows 10 and 11 and stops before 12. Recursion depth grows
   * by one per consecutive holiday row.
   */
  def calculateItems(date: String): Unit = {
    //recurses into the next date while it is flagged as feriado
    val filterByDate = dataframe.filter(s"fec_info=$date")
    // Row number of date, taken from the first column of the matching row. rownum.get below throws
    // if date is not in the calendar, so nothing is computed for an unknown date.
    val rownum = Try(filterByDate.map(_.getInt(0)).first())
    val suma = rownum.get + 1
    // Selects the following row by row_num (rownum + 1). Its fec_info and flag_feriado decide
    // whether to recurse.
    val frame = dataframe.filter(s"row_num=$suma")
    val siguienteDia = frame.select("fec_info","flag_feriado")
    // Reading the next day is wrapped in Try so that a missing next row, as for the last calendar
    // row, does not stop this date's coefficients from being computed. The failure is raised only
    // after they are stored.
    val triedTuple = Try {
      val x = siguienteDia.map(t => (t.getString(0),t.getInt(1))).first()
      logger.info(s" print triedTuple >> $x")
      x
    }

    // Order matters here. computeCoefTasaCarry is the only step that creates the record for date,
    // and the indexacion and acumulado steps fetch it with get(date).get, so they would throw if
    // run first. Each tasa call also overwrites esFeriado, so the indexacion calls see the value
    // left by the alco_mext lookup.
    computeCoefTasaCarry(date,filterByDate,"operaciones")
    computeCoefTasaCarry(date,filterByDate,"alco_mnac")
    computeCoefTasaCarry(date,filterByDate,"alco_mext")

    // No tasa step exists for especies or the especies_alco types. Their factors reuse the
    // operaciones and alco rates stored just above.
    computeCoefFactorIndexacion(date,filterByDate,"operaciones")
    computeCoefFactorIndexacion(date,filterByDate,"especies")
    computeCoefFactorIndexacion(date,filterByDate,"alco_mnac")
    computeCoefFactorIndexacion(date,filterByDate,"alco_mext")
    computeCoefFactorIndexacion(date,filterByDate,"especies_alco_mnac")
    computeCoefFactorIndexacion(date,filterByDate,"especies_alco_mext")

    // The accumulated factor for date reads the previous calendar row's acumulado and indexacion,
    // not this date's. These calls therefore depend on earlier dates having been processed into
    // the map or persisted in the output table.
    computeCoefFactorAcumulado(date,filterByDate,"operaciones")
    computeCoefFactorAcumulado(date,filterByDate,"especies")
    computeCoefFactorAcumulado(date,filterByDate,"alco_mnac")
    computeCoefFactorAcumulado(date,filterByDate,"alco_mext")
    computeCoefFactorAcumulado(date,filterByDate,"especies_alco_mnac")
    computeCoefFactorAcumulado(date,filterByDate,"especies_alco_mext")

    // derivados_vencidos runs its full tasa, indexacion and acumulado sequence last. Its tasa
    // lookup can reset esFeriado on the shared record, and its own indexacion and acumulado steps
    // see that reset value.
    computeCoefTasaCarry(date,filterByDate,"derivados_vencidos")
    computeCoefFactorIndexacion(date,filterByDate,"derivados_vencidos")
    computeCoefFactorAcumulado(date,filterByDate,"derivados_vencidos")

    // A failed next-row read is rethrown with only its message. When the next row exists but its
    // flag_feriado is not 1, the method simply returns.
    triedTuple match {
      case Failure(f) => {
        throw new Exception(f.getMessage)
      }
      // Recursing only after all factors of date are stored lets the next row's holiday branch
      // read this row's acumulado and indexacion straight from calendarRecords.
      case Success(s) => if (s._2 == 1) {
        calculateItems(s._1)
      }
    }
  }

  /**
   * Looks up the rate for operation_type and records it on the record for date. A join with no
   * rows marks the day as feriado with fec_info = date. Otherwise the first joined row's fec_info
   * and coef_tasa are stored and esFeriado is cleared. Only operaciones, alco_mnac, alco_mext and
   * derivados_vencidos have a parameter here. alco_mext reads the curves queries and the others
   * read the floating ones. Unless an exception is thrown, the record is put back into
   * calendarRecords.
   */
  def computeCoefTasaCarry(date:String,filterByDate:DataFrame,operation_type:String): Unit = {
    // Reuses the record when an earlier type already visited date, so the tasa calls for one date
    // accumulate their fields on a single object.
    val calendarRecord = calendarRecords.get(date).getOrElse(new CalendarRecord())
    // parameters(...) throws NoSuchElementException when the key is missing. Any other
    // operation_type yields null, and the toString calls below then throw.
    val parametro = operation_type match {
      case "operaciones" => parameters("P_s_Especie_Tasa_Baibar")
      case "alco_mnac" => parameters("P_s_Especie_Tasa_ALCO_MNAC")
      case "alco_mext" => parameters("P_s_Especie_Tasa_ALCO_MEXT")
      case "derivados_vencidos" => parameters("P_s_Derivados_Vencidos_Tasa_Baibar")
      case _ => null
    }
    // The two branches run the same steps and differ only in the check and join templates they
    // fill in.
    if(operation_type == "alco_mext") {
      logger.info(s"Chequeamos que el P_s_Especie_Tasa (${parametro.toString}) se encuentra en la columna cod_especie_ac asset_control_curves...")
      // The {{P_s_Especie_Tasa_Baibar}} placeholder receives the parameter of whichever type is
      // running, not only the operaciones one. When the species code has no rows, the run stops
      // here, before any join is attempted.
      val check = sqlContext.sql(properties.check_asset_control_curves.replaceAllLiterally("{{P_s_Especie_Tasa_Baibar}}", parametro.toString))
      // head(1) fetches at most one row, which is enough to test for emptiness without counting.
      if(check.head(1).isEmpty) {
        throw new Exception(s"El cod_especie_ac $parametro no se encuentra en asset_control_curves para la fecha ${properties.loadDate}. Comprueba que hay datos en asset_control_curves y que el parámetro tiene el valor correcto en esa fecha")
      } else {
        logger.info("Chequeo correcto")
      }
      logger.info(s" computeCoefTasa para $parametro by date $date")
      // Exposes this date's calendar row to SQL under the name calendarioLaborales1. Each call
      // re-registers the name and replaces the table left by the previous date or type.
      filterByDate.registerTempTable("calendarioLaborales1")
      // {{loadDate}} is filled with the date being processed. properties.loadDate appears only in
      // the error message above.
      val sql = properties.cruce_asset_control_curves.replaceAllLiterally("{{P_s_Especie_Tasa_Baibar}}", parametro.toString).replaceAllLiterally("{{loadDate}}", date)
      logger.info(s"query $sql")
      val calendarioLaboralesJoin = sqlContext.sql(sql)
      logger.info(" JOIN between previous query and show")
      // The inner join on fec_info against the full calendar keeps only dates present in both. An
      // empty result is what classifies the date as feriado for the steps that follow.
      val result = dataframe.join(calendarioLaboralesJoin, Seq("fec_info"), "inner")

      if (result.head(1).isEmpty) {
        calendarRecord.esFeriado = true
        calendarRecord.fec_info = date
      } else {
        // Only the first joined row is read, and coef_tasa must be readable as a decimal. Any read
        // error becomes excMsg.
        val resTuple = Try(result.select("fec_info", "coef_tasa").map(t => (t.getString(0), t.getDecimal(1))).first())
        resTuple match {
          case Failure(f) => throw new Exception(excMsg)
          case Success(s) => println(s"select '${s._1}' as fec_info, ${s._2} as coef_tasa")
            // fec_info is taken from the joined row rather than from the argument, while the map
            // key below stays date.
            calendarRecord.esFeriado = false
            calendarRecord.fec_info = s._1
            // A type without a rate field here falls through, but esFeriado and fec_info have
            // already been updated.
            operation_type match {
              case "operaciones" => {
                calendarRecord.coefTasaCarry = s._2
              }
              case "alco_mnac" => {
                calendarRecord.coefTasaCarryAlcoMnac = s._2
              }
              case "alco_mext" => {
                calendarRecord.coefTasaCarryAlcoMext = s._2
              }
              case "derivados_vencidos" => {
                calendarRecord.coefTasaCarryDerivadosVencidos = s._2
              }
              case _ =>
            }
        }
      }
      // The record is stored under date even when fec_info above came from the join, so later
      // lookups by date find it.
      calendarRecords += (date -> calendarRecord)
      logger.info(s"Despues de computeCoefTasa con el parametro $parametro para $date calendar vale ${calendarRecord.toString}")
    } else {
      // Same steps as the alco_mext branch, but against asset_control_floating through the
      // check_asset_control and cruce_asset_control templates.
      logger.info(s"Chequeamos que el P_s_Especie_Tasa (${parametro.toString}) se encuentra en la columna cod_especie_ac asset_control_floating...")
      val check = sqlContext.sql(properties.check_asset_control.replaceAllLiterally("{{P_s_Especie_Tasa_Baibar}}", parametro.toString))
      if(check.head(1).isEmpty) {
        throw new Exception(s"El cod_especie_ac $parametro no se encuentra en asset_control_floating para la fecha ${properties.loadDate}. Comprueba que hay datos en asset_control_floating y que el parámetro tiene el valor correcto en esa fecha")
      } else {
        logger.info("Chequeo correcto")
      }
      logger.info(s" computeCoefTasa para $parametro by date $date")
      filterByDate.registerTempTable("calendarioLaborales1")
      val sql = properties.cruce_asset_control.replaceAllLiterally("{{P_s_Especie_Tasa_Baibar}}", parametro.toString).replaceAllLiterally("{{loadDate}}", date)
      logger.info(s"query $sql")
      val calendarioLaboralesJoin = sqlContext.sql(sql)
      logger.info(" JOIN between previous query and show")
      val result = dataframe.join(calendarioLaboralesJoin, Seq("fec_info"), "inner")

      // As in the other branch, no joined row means every later step for this date that reads
      // esFeriado treats the date as a holiday.
      if (result.head(1).isEmpty) {
        calendarRecord.esFeriado = true
        calendarRecord.fec_info = date
      } else {
        val resTuple = Try(result.select("fec_info", "coef_tasa").map(t => (t.getString(0), t.getDecimal(1))).first())
        resTuple match {
          case Failure(f) => throw new Exception(excMsg)
          case Success(s) => println(s"select '${s._1}' as fec_info, ${s._2} as coef_tasa")
            calendarRecord.esFeriado = false
            calendarRecord.fec_info = s._1
            operation_type match {
              case "operaciones" => {
                calendarRecord.coefTasaCarry = s._2
              }
              case "alco_mnac" => {
                calendarRecord.coefTasaCarryAlcoMnac = s._2
              }
              case "alco_mext" => {
                calendarRecord.coefTasaCarryAlcoMext = s._2
              }
              case "derivados_vencidos" => {
                calendarRecord.coefTasaCarryDerivadosVencidos = s._2
              }
              case _ =>
            }
        }
      }
      calendarRecords += (date -> calendarRecord)
      logger.info(s"Despues de computeCoefTasa con el parametro $parametro para $date calendar vale ${calendarRecord.toString}")
    }
  }

  /**
   * Derives the daily indexation factor for operation_type. On a feriado it copies the factor that
   * the row's laborable_anterior_yyyymmdd holds in calendarRecords. On a working day it computes 1
   * + rate / base, with the base read from the parameters table: a rate of 3.65 with base 365
   * gives 1.01. The record for date must already exist, which the preceding computeCoefTasaCarry
   * calls ensure.
   */
  def computeCoefFactorIndexacion(date:String,filterByDate:DataFrame,operation_type:String): Unit = {
    // Throws NoSuchElementException when no tasa call has stored date yet.
    val calendarRecord = calendarRecords.get(date).get
    logger.info(s" computeCoefFactorIndexacion by date ${calendarRecord.fec_info}")
    if(calendarRecord.esFeriado) {
      logger.info("Estamos en el caso dificil")
      // Previous working day as given by the calendar row itself. .get below throws if that row
      // cannot be read.
      val lab_anterior = Try(filterByDate.select("laborable_anterior_yyyymmdd").map(_.getString(0)).first())
      logger.info("Cogemos el valor del dia laborable anterior")
      operation_type match {
        // The previous working day must already be a key in calendarRecords, from this recursion
        // or an earlier call on the same map, or calendarRecords(...) throws. Copying keeps a
        // holiday's factor equal to that of the last working day.
        case "especies" => calendarRecord.coefFactorIndexacionEspecies = calendarRecords(lab_anterior.get).coefFactorIndexacionEspecies
        case "operaciones" => calendarRecord.coefFactorIndexacion = calendarRecords(lab_anterior.get).coefFactorIndexacion
        case "alco_mnac" => calendarRecord.coefFactorIndexacionAlcoMnac = calendarRecords(lab_anterior.get).coefFactorIndexacionAlcoMnac
        case "alco_mext" => calendarRecord.coefFactorIndexacionAlcoMext = calendarRecords(lab_anterior.get).coefFactorIndexacionAlcoMext
        case "especies_alco_mnac" => calendarRecord.coefFactorIndexacionEspeciesAlcoMnac = calendarRecords(lab_anterior.get).coefFactorIndexacionEspeciesAlcoMnac
        case "especies_alco_mext" => calendarRecord.coefFactorIndexacionEspeciesAlcoMext = calendarRecords(lab_anterior.get).coefFactorIndexacionEspeciesAlcoMext
        case "derivados_vencidos" => calendarRecord.coefFactorIndexacionDerivadosVencidos = calendarRecords(lab_anterior.get).coefFactorIndexacionDerivadosVencidos
        case _ =>
      }
    } else {
      // The base is parsed with toInt. A non-integer parameter throws NumberFormatException and a
      // zero base makes the division throw ArithmeticException.
      operation_type match {
        // especies reuses the operaciones rate (coefTasaCarry) but divides by the especies base,
        // so the two factors differ only when the two bases differ.
        case "especies" => calendarRecord.coefFactorIndexacionEspecies = 1 + (calendarRecord.coefTasaCarry / parameters("P_s_basecalculo_factor_acumulado_especies").toInt)
        case "operaciones" => calendarRecord.coefFactorIndexacion = 1 + (calendarRecord.coefTasaCarry / parameters("P_s_basecalculo_factor_acumulado_operaciones").toInt)
        // Both alco factors divide by the operaciones base, while the especies_alco ones below use
        // the especies base with the same alco rates.
        case "alco_mnac" => calendarRecord.coefFactorIndexacionAlcoMnac = 1 + (calendarRecord.coefTasaCarryAlcoMnac / parameters("P_s_basecalculo_factor_acumulado_operaciones").toInt)
        case "alco_mext" => calendarRecord.coefFactorIndexacionAlcoMext = 1 + (calendarRecord.coefTasaCarryAlcoMext / parameters("P_s_basecalculo_factor_acumulado_operaciones").toInt)
        case "especies_alco_mnac" => calendarRecord.coefFactorIndexacionEspeciesAlcoMnac = BigDecimal(1) + calendarRecord.coefTasaCarryAlcoMnac / BigDecimal(parameters("P_s_basecalculo_factor_acumulado_especies").toInt)
        case "especies_alco_mext" => calendarRecord.coefFactorIndexacionEspeciesAlcoMext = BigDecimal(1) + calendarRecord.coefTasaCarryAlcoMext / BigDecimal(parameters("P_s_basecalculo_factor_acumulado_especies").toInt)
        // Uses the derivados_vencidos rate, which calculateItems sets in the tasa call made just
        // before this one.
        case "derivados_vencidos" => calendarRecord.coefFactorIndexacionDerivadosVencidos = BigDecimal(1) + calendarRecord.coefTasaCarryDerivadosVencidos / BigDecimal(parameters("P_s_basecalculo_factor_acumulado_operaciones").toInt)
        case _ =>
      }
    }
    // Re-puts the same object fetched above. The in-place updates were already visible through the
    // map.
    calendarRecords += (date -> calendarRecord)
    operation_type match {
      case "especies" => logger.info(s"Despues de computeCoefFactorIndexacionEspecies para ${calendarRecord.fec_info} calendar vale ${calendarRecord.toString}")
      case "operaciones" => logger.info(s"Despues de computeCoefFactorIndexacion para ${calendarRecord.fec_info} calendar vale ${calendarRecord.toString}")
      case "alco_mnac" => logger.info(s"Despues de computeCoefFactorIndexacionAlcoMnac para ${calendarRecord.fec_info} calendar vale ${calendarRecord.toString}")
      case "alco_mext" => logger.info(s"Despues de computeCoefFactorIndexacionAlcoMext para ${calendarRecord.fec_info} calendar vale ${calendarRecord.toString}")
      case "especies_alco_mnac" => logger.info(s"Despues de computeCoefFactorIndexacionEspeciesAlcoMnac para ${calendarRecord.fec_info} calendar vale ${calendarRecord.toString}")
      case "especies_alco_mext" => logger.info(s"Despues de computeCoefFactorIndexacionEspeciesAlcoMext para ${calendarRecord.fec_info} calendar vale ${calendarRecord.toString}")
      case "derivados_vencidos" => logger.info(s"Despues de computeCoefFactorIndexacionDerivadosVencidos para ${calendarRecord.fec_info} calendar vale ${calendarRecord.toString}")
      case _ =>
    }
  }

  /**
   * Sets the accumulated factor for date. On a date ending in 0101 it restarts at 1. Otherwise it
   * finds the previous calendar row (row_num - 1) and multiplies that row's accumulated and
   * indexation factors. A feriado takes them from the in-memory calendarRecords and a working day
   * from the stored table. E.g. a previous acumulado of 1.02 and indexacion of 1.001 give 1.02102.
   */
  def computeCoefFactorAcumulado(date:String,filterByDate:DataFrame,operation_type:String): Unit ={
    // Requires the record created by computeCoefTasaCarry and throws otherwise.
    val calendarRecord = calendarRecords.get(date).get

    logger.info(s" computeCoefFactorAcumulado by date $date")
    // Dates are compared as text. With yyyymmdd strings such as 20240101, a suffix of 0101 marks
    // the first day of a year, which starts a new chain at 1 without reading any earlier day. This
    // branch neither re-puts nor logs the record, but updates it in place.
    if(date.takeRight(4) == "0101") {
      logger.info(s" Dato inicial by date ${properties.fecStart} por $date")
      operation_type match {
        case "especies" => calendarRecord.coefFactorAcumuladoEspecies = BigDecimal(1)
        case "operaciones" => calendarRecord.coefFactorAcumulado = BigDecimal(1)
        case "alco_mnac" => calendarRecord.coefFactorAcumuladoAlcoMnac = BigDecimal(1)
        case "alco_mext" => calendarRecord.coefFactorAcumuladoAlcoMext = BigDecimal(1)
        case "especies_alco_mnac" => calendarRecord.coefFactorAcumuladoEspeciesAlcoMnac = BigDecimal(1)
        case "especies_alco_mext" => calendarRecord.coefFactorAcumuladoEspeciesAlcoMext = BigDecimal(1)
        case "derivados_vencidos" => calendarRecord.coefFactorAcumuladoDerivadosVencidos = BigDecimal(1)
        case _ =>
      }
    } else {
      // The previous row is found by row number rather than by date arithmetic, so gaps between
      // calendar dates do not matter. rownum.get throws if date is absent.
      val rownum = Try(filterByDate.map(_.getInt(0)).first())
      val resta = rownum.get - 1
      val frame = dataframe.filter(s"row_num=$resta")
      // fec_info of row row_num - 1, kept as a Try so that fecha.get throws only where it is used.
      // When no previous row exists, every branch below fails at its first fecha.get.
      val fecha = Try(frame.select("fec_info").map(_.getString(0)).first())
      // Holiday rows take the previous row's factors from memory, so that row must be in
      // calendarRecords. Otherwise calendarRecords(...) throws NoSuchElementException before the
      // null check runs.
      if(calendarRecord.esFeriado) {
        operation_type match {
          case "operaciones" => {
            // Option(...) turns a null field into None, so a previous record whose factor was
            // never set raises the explanatory error instead of a NullPointerException.
            if(Option(calendarRecords(fecha.get).coefFactorAcumulado).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacion).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              // Carries the previous day's accumulated factor forward through that day's daily
              // growth, e.g. 1.02 * 1.001 = 1.02102.
              calendarRecord.coefFactorAcumulado = calendarRecords(fecha.get).coefFactorAcumulado * calendarRecords(fecha.get).coefFactorIndexacion
            }
          }
          case "especies" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoEspecies).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionEspecies).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoEspecies = calendarRecords(fecha.get).coefFactorAcumuladoEspecies * calendarRecords(fecha.get).coefFactorIndexacionEspecies
            }
          }
          case "alco_mnac" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoAlcoMnac).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionAlcoMnac).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_alco_mnac. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoAlcoMnac = calendarRecords(fecha.get).coefFactorAcumuladoAlcoMnac * calendarRecords(fecha.get).coefFactorIndexacionAlcoMnac
            }
          }
          case "alco_mext" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoAlcoMext).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionAlcoMext).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_alco_mext. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoAlcoMext = calendarRecords(fecha.get).coefFactorAcumuladoAlcoMext * calendarRecords(fecha.get).coefFactorIndexacionAlcoMext
            }
          }
          case "especies_alco_mnac" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoEspeciesAlcoMnac).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionEspeciesAlcoMnac).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies_alco_mnac. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoEspeciesAlcoMnac = calendarRecords(fecha.get).coefFactorAcumuladoEspeciesAlcoMnac * calendarRecords(fecha.get).coefFactorIndexacionEspeciesAlcoMnac
            }
          }
          case "especies_alco_mext" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoEspeciesAlcoMext).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionEspeciesAlcoMext).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies_alco_mext. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoEspeciesAlcoMext = calendarRecords(fecha.get).coefFactorAcumuladoEspeciesAlcoMext * calendarRecords(fecha.get).coefFactorIndexacionEspeciesAlcoMext
            }
          }
          case "derivados_vencidos" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoDerivadosVencidos).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionDerivadosVencidos).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_derivados_vencidos. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoDerivadosVencidos = calendarRecords(fecha.get).coefFactorAcumuladoDerivadosVencidos * calendarRecords(fecha.get).coefFactorIndexacionDerivadosVencidos
            }
          }
          case _ =>
        }
      } else {
        // Working days read the previous row's factors from the table named by
        // fullQualifiedTableName, so the previous date must already be stored there. {{loadDate}}
        // receives that previous date, not date itself.
        val sql = properties.cruce_cal_mercado.replaceAllLiterally("{{loadDate}}", fecha.get).replaceAllLiterally("{{fullQualifiedTableName}}", properties.fullQualifiedTableName)
        logger.info(s"query $sql")
        val calMercadoAnterior = sqlContext.sql(sql)

        // A failure inside this block (no row for the previous day, or a null factor in it) stops the run.
        Try {
          // The 14 columns do not follow one pattern: _1/_2 operaciones, _3/_4 especies, _5/_6
          // alco indexacion, _7/_8 alco acumulado, _9/_10 especies_alco indexacion, _11/_12
          // especies_alco acumulado, and _13/_14 derivados_vencidos acumulado then indexacion. The
          // cases below pair them accordingly. first throws when the query returns no row.
          val x = calMercadoAnterior.select("coef_factor_acumulado","coef_factor_indexacion","coef_factor_acumulado_especies","coef_factor_indexacion_especies",
                                      "coef_factor_indexacion_alco_mnac","coef_factor_indexacion_alco_mext","coef_factor_acumulado_alco_mnac",
                                      "coef_factor_acumulado_alco_mext","coef_factor_indexacion_especies_alco_mnac","coef_factor_indexacion_especies_alco_mext",
                                      "coef_factor_acumulado_especies_alco_mnac","coef_factor_acumulado_especies_alco_mext","coef_factor_acumulado_derivados_vencidos",
                                      "coef_factor_indexacion_derivados_vencidos")
          .map(t => (t.getDecimal(0),t.getDecimal(1),t.getDecimal(2),t.getDecimal(3),t.getDecimal(4),t.getDecimal(5),t.getDecimal(6),t.getDecimal(7),
            t.getDecimal(8),t.getDecimal(9),t.getDecimal(10),t.getDecimal(11),t.getDecimal(12),t.getDecimal(13))).first

            logger.info(" print triedTuple >> " + x)
            // getDecimal yields java.math.BigDecimal, and multiply throws NullPointerException
            // when either operand is a null column. The surrounding Try turns that into the
            // exception raised after the block.
            operation_type match {
              case "especies" => {
                calendarRecord.coefFactorAcumuladoEspecies = x._3.multiply(x._4)
                if(calendarRecord.coefFactorAcumuladoEspecies == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "operaciones" => {
                calendarRecord.coefFactorAcumulado = x._1.multiply(x._2)
                if(calendarRecord.coefFactorAcumulado == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "alco_mnac" => {
                // alco_mnac pairs _5 (its indexacion) with _7 (its acumulado), two columns apart.
                // alco_mext does the same with _6 and _8.
                calendarRecord.coefFactorAcumuladoAlcoMnac = x._5.multiply(x._7)
                if(calendarRecord.coefFactorAcumuladoAlcoMnac == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_alco_mnac. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "alco_mext" => {
                calendarRecord.coefFactorAcumuladoAlcoMext = x._6.multiply(x._8)
                if(calendarRecord.coefFactorAcumuladoAlcoMext == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_alco_mext. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "especies_alco_mnac" => {
                calendarRecord.coefFactorAcumuladoEspeciesAlcoMnac = x._9.multiply(x._11)
                if(calendarRecord.coefFactorAcumuladoEspeciesAlcoMnac == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies_alco_mnac. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "especies_alco_mext" => {
                calendarRecord.coefFactorAcumuladoEspeciesAlcoMext = x._10.multiply(x._12)
                if(calendarRecord.coefFactorAcumuladoEspeciesAlcoMext == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies_alco_mext. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "derivados_vencidos" => {
                calendarRecord.coefFactorAcumuladoDerivadosVencidos = x._13.multiply(x._14)
                if(calendarRecord.coefFactorAcumuladoDerivadosVencidos == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_derivados_vencidos. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case _ =>
            }
        } match {
          case Failure(f) => throw new Exception("Hay valores nulos en los coef_factor_acumulado. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral", f)
          case Success(_) =>
        }
      }
      // Reached on both the holiday and working-day paths, but not for 0101 dates.
      calendarRecords += (date -> calendarRecord)
      // The logged day is fecha, the previous row, while the value shown is the one just set for
      // date.
      operation_type match {
        case "especies" => logger.info(s"El valor del factor Acumulado Especies para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoEspecies}")
        case "operaciones" => logger.info(s"El valor del factor Acumulado para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumulado}")
        case "alco_mnac" => logger.info(s"El valor del factor Acumulado Alco Mnac para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoAlcoMnac}")
        case "alco_mext" => logger.info(s"El valor del factor Acumulado Alco Mext para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoAlcoMext}")
        case "especies_alco_mnac" => logger.info(s"El valor del factor Acumulado Especies Alco Mnac para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoEspeciesAlcoMnac}")
        case "especies_alco_mext" => logger.info(s"El valor del factor Acumulado Especies Alco Mext para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoEspeciesAlcoMext}")
        case "derivados_vencidos" => logger.info(s"El valor del factor Acumulado Derivados Vencidos para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoDerivadosVencidos}")
        case _ =>
      }
    }
  }

  /**
   * Same walk as calculateItems, differing only in its use of
   * computeCoefFactorAcumuladoCargaInicial. The recursion calls this method again, so every
   * holiday row reached from one call is also handled with the December rule.
   */
  def calculateItemsCargaInicial(date: String): Unit = {
    //recurses into the next date while it is flagged as feriado
    val filterByDate = dataframe.filter(s"fec_info=$date")
    // As in calculateItems, this throws if date is missing, and the next row's read is deferred
    // through Try until the coefficients are stored.
    val rownum = Try(filterByDate.map(_.getInt(0)).first())
    val suma = rownum.get + 1
    val frame = dataframe.filter(s"row_num=$suma")
    val siguienteDia = frame.select("fec_info","flag_feriado")
    val triedTuple = Try {
      val x = siguienteDia.map(t => (t.getString(0),t.getInt(1))).first()
      logger.info(s" print triedTuple >> $x")
      x
    }

    // The tasa calls must come first because they create the record that every later call fetches
    // with get(date).get.
    computeCoefTasaCarry(date,filterByDate,"operaciones")
    computeCoefTasaCarry(date,filterByDate,"alco_mnac")
    computeCoefTasaCarry(date,filterByDate,"alco_mext")

    computeCoefFactorIndexacion(date,filterByDate,"operaciones")
    computeCoefFactorIndexacion(date,filterByDate,"especies")
    computeCoefFactorIndexacion(date,filterByDate,"alco_mnac")
    computeCoefFactorIndexacion(date,filterByDate,"alco_mext")
    computeCoefFactorIndexacion(date,filterByDate,"especies_alco_mnac")
    computeCoefFactorIndexacion(date,filterByDate,"especies_alco_mext")

    // Accumulated factors use the carga-inicial rule below. The tasa and indexacion steps are
    // shared with calculateItems.
    computeCoefFactorAcumuladoCargaInicial(date,filterByDate,"operaciones")
    computeCoefFactorAcumuladoCargaInicial(date,filterByDate,"especies")
    computeCoefFactorAcumuladoCargaInicial(date,filterByDate,"alco_mnac")
    computeCoefFactorAcumuladoCargaInicial(date,filterByDate,"alco_mext")
    computeCoefFactorAcumuladoCargaInicial(date,filterByDate,"especies_alco_mnac")
    computeCoefFactorAcumuladoCargaInicial(date,filterByDate,"especies_alco_mext")

    computeCoefTasaCarry(date,filterByDate,"derivados_vencidos")
    computeCoefFactorIndexacion(date,filterByDate,"derivados_vencidos")
    computeCoefFactorAcumuladoCargaInicial(date,filterByDate,"derivados_vencidos")

    // A missing next row is raised only after this date's values are stored. A next row with
    // flag_feriado 1 continues the walk in this variant.
    triedTuple match {
      case Failure(f) => {
        throw new Exception(f.getMessage)
      }
      case Success(s) => if (s._2 == 1) {
        calculateItemsCargaInicial(s._1)
      }
    }
  }

  /**
   * Same as computeCoefFactorAcumulado, except that every date in month 12 gets an accumulated
   * factor of 0 instead of a chained value. E.g. 20231215 gives 0, 20240101 gives 1, and 20240102
   * chains from the row before it.
   */
  def computeCoefFactorAcumuladoCargaInicial(date:String,filterByDate:DataFrame,operation_type:String): Unit ={
    val calendarRecord = calendarRecords.get(date).get

    logger.info(s" computeCoefFactorAcumulado by date $date")
    // Same first-of-year reset as computeCoefFactorAcumulado, checked before the month test.
    if(date.takeRight(4) == "0101") {
      logger.info(s" Dato inicial by date ${properties.fecStart} por $date")
      operation_type match {
        case "especies" => calendarRecord.coefFactorAcumuladoEspecies = BigDecimal(1)
        case "operaciones" => calendarRecord.coefFactorAcumulado = BigDecimal(1)
        case "alco_mnac" => calendarRecord.coefFactorAcumuladoAlcoMnac = BigDecimal(1)
        case "alco_mext" => calendarRecord.coefFactorAcumuladoAlcoMext = BigDecimal(1)
        case "especies_alco_mnac" => calendarRecord.coefFactorAcumuladoEspeciesAlcoMnac = BigDecimal(1)
        case "especies_alco_mext" => calendarRecord.coefFactorAcumuladoEspeciesAlcoMext = BigDecimal(1)
        case "derivados_vencidos" => calendarRecord.coefFactorAcumuladoDerivadosVencidos = BigDecimal(1)
        case _ =>
      }
    } else if(date.substring(4,6) == "12") {
      // No previous row is read for December dates. As in the 0101 branch, the record is updated
      // in place, without the put or log at the end.
      operation_type match {
        case "especies" => calendarRecord.coefFactorAcumuladoEspecies = BigDecimal(0)
        case "operaciones" => calendarRecord.coefFactorAcumulado = BigDecimal(0)
        case "alco_mnac" => calendarRecord.coefFactorAcumuladoAlcoMnac = BigDecimal(0)
        case "alco_mext" => calendarRecord.coefFactorAcumuladoAlcoMext = BigDecimal(0)
        case "especies_alco_mnac" => calendarRecord.coefFactorAcumuladoEspeciesAlcoMnac = BigDecimal(0)
        case "especies_alco_mext" => calendarRecord.coefFactorAcumuladoEspeciesAlcoMext = BigDecimal(0)
        case "derivados_vencidos" => calendarRecord.coefFactorAcumuladoDerivadosVencidos = BigDecimal(0)
        case _ =>
      }
    } else {
      // From here the logic matches computeCoefFactorAcumulado. row_num - 1 gives the previous
      // row, feriado days chain from calendarRecords, and working days chain from the persisted
      // table.
      val rownum = Try(filterByDate.map(_.getInt(0)).first())
      val resta = rownum.get - 1
      val frame = dataframe.filter(s"row_num=$resta")
      val fecha = Try(frame.select("fec_info").map(_.getString(0)).first())
      if(calendarRecord.esFeriado) {
        operation_type match {
          case "operaciones" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumulado).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacion).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumulado = calendarRecords(fecha.get).coefFactorAcumulado * calendarRecords(fecha.get).coefFactorIndexacion
            }
          }
          case "especies" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoEspecies).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionEspecies).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoEspecies = calendarRecords(fecha.get).coefFactorAcumuladoEspecies * calendarRecords(fecha.get).coefFactorIndexacionEspecies
            }
          }
          case "alco_mnac" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoAlcoMnac).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionAlcoMnac).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_alco_mnac. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoAlcoMnac = calendarRecords(fecha.get).coefFactorAcumuladoAlcoMnac * calendarRecords(fecha.get).coefFactorIndexacionAlcoMnac
            }
          }
          case "alco_mext" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoAlcoMext).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionAlcoMext).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_alco_mext. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoAlcoMext = calendarRecords(fecha.get).coefFactorAcumuladoAlcoMext * calendarRecords(fecha.get).coefFactorIndexacionAlcoMext
            }
          }
          case "especies_alco_mnac" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoEspeciesAlcoMnac).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionEspeciesAlcoMnac).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies_alco_mnac. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoEspeciesAlcoMnac = calendarRecords(fecha.get).coefFactorAcumuladoEspeciesAlcoMnac * calendarRecords(fecha.get).coefFactorIndexacionEspeciesAlcoMnac
            }
          }
          case "especies_alco_mext" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoEspeciesAlcoMext).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionEspeciesAlcoMext).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies_alco_mext. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoEspeciesAlcoMext = calendarRecords(fecha.get).coefFactorAcumuladoEspeciesAlcoMext * calendarRecords(fecha.get).coefFactorIndexacionEspeciesAlcoMext
            }
          }
          case "derivados_vencidos" => {
            if(Option(calendarRecords(fecha.get).coefFactorAcumuladoDerivadosVencidos).isEmpty || Option(calendarRecords(fecha.get).coefFactorIndexacionDerivadosVencidos).isEmpty) {
              throw new Exception("Hay valores nulos en los coef_factor_acumulado_derivados_vencidos. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
            } else {
              calendarRecord.coefFactorAcumuladoDerivadosVencidos = calendarRecords(fecha.get).coefFactorAcumuladoDerivadosVencidos * calendarRecords(fecha.get).coefFactorIndexacionDerivadosVencidos
            }
          }
          case _ =>
        }
      } else {
        val sql = properties.cruce_cal_mercado.replaceAllLiterally("{{loadDate}}", fecha.get).replaceAllLiterally("{{fullQualifiedTableName}}", properties.fullQualifiedTableName)
        logger.info(s"query $sql")
        val calMercadoAnterior = sqlContext.sql(sql)

        // A failure inside this block (no row for the previous day, or a null factor in it) stops the run.
        Try {
          // Same 14-column layout and pairing as in computeCoefFactorAcumulado, so a change to the
          // select list must be mirrored in both methods.
          val x = calMercadoAnterior.select("coef_factor_acumulado","coef_factor_indexacion","coef_factor_acumulado_especies","coef_factor_indexacion_especies",
          "coef_factor_indexacion_alco_mnac","coef_factor_indexacion_alco_mext","coef_factor_acumulado_alco_mnac",
          "coef_factor_acumulado_alco_mext","coef_factor_indexacion_especies_alco_mnac","coef_factor_indexacion_especies_alco_mext",
          "coef_factor_acumulado_especies_alco_mnac","coef_factor_acumulado_especies_alco_mext","coef_factor_acumulado_derivados_vencidos",
          "coef_factor_indexacion_derivados_vencidos")
          .map(t => (t.getDecimal(0),t.getDecimal(1),t.getDecimal(2),t.getDecimal(3),t.getDecimal(4),t.getDecimal(5),t.getDecimal(6),t.getDecimal(7),
            t.getDecimal(8),t.getDecimal(9),t.getDecimal(10),t.getDecimal(11),t.getDecimal(12),t.getDecimal(13))).first

            logger.info(" print triedTuple >> " + x)
            operation_type match {
              case "especies" => {
                calendarRecord.coefFactorAcumuladoEspecies = x._3.multiply(x._4)
                if(calendarRecord.coefFactorAcumuladoEspecies == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "operaciones" => {
                calendarRecord.coefFactorAcumulado = x._1.multiply(x._2)
                if(calendarRecord.coefFactorAcumulado == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "alco_mnac" => {
                calendarRecord.coefFactorAcumuladoAlcoMnac = x._5.multiply(x._7)
                if(calendarRecord.coefFactorAcumuladoAlcoMnac == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_alco_mnac. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "alco_mext" => {
                calendarRecord.coefFactorAcumuladoAlcoMext = x._6.multiply(x._8)
                if(calendarRecord.coefFactorAcumuladoAlcoMext == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_alco_mext. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "especies_alco_mnac" => {
                calendarRecord.coefFactorAcumuladoEspeciesAlcoMnac = x._9.multiply(x._11)
                if(calendarRecord.coefFactorAcumuladoEspeciesAlcoMnac == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies_alco_mnac. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "especies_alco_mext" => {
                calendarRecord.coefFactorAcumuladoEspeciesAlcoMext = x._10.multiply(x._12)
                if(calendarRecord.coefFactorAcumuladoEspeciesAlcoMext == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_especies_alco_mext. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case "derivados_vencidos" => {
                calendarRecord.coefFactorAcumuladoDerivadosVencidos = x._13.multiply(x._14)
                if(calendarRecord.coefFactorAcumuladoDerivadosVencidos == null) {
                  throw new Exception("Hay valores nulos en los coef_factor_acumulado_derivados_vencidos. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral")
                }
              }
              case _ =>
            }
        } match {
          // Any failure in the block, including an empty result or a null column, surfaces here
          // with the original exception as its cause.
          case Failure(f) => throw new Exception("Hay valores nulos en los coef_factor_acumulado. \n Comprueba que se ha ejecutado el día de puesta en marcha del calendario y que no se ha saltado ningún día laboral", f)
          case Success(_) =>
        }
      }
      // Not reached for 0101 or December dates, whose records change in place only.
      calendarRecords += (date -> calendarRecord)
      operation_type match {
        case "especies" => logger.info(s"El valor del factor Acumulado Especies para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoEspecies}")
        case "operaciones" => logger.info(s"El valor del factor Acumulado para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumulado}")
        case "alco_mnac" => logger.info(s"El valor del factor Acumulado Alco Mnac para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoAlcoMnac}")
        case "alco_mext" => logger.info(s"El valor del factor Acumulado Alco Mext para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoAlcoMext}")
        case "especies_alco_mnac" => logger.info(s"El valor del factor Acumulado Especies Alco Mnac para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoEspeciesAlcoMnac}")
        case "especies_alco_mext" => logger.info(s"El valor del factor Acumulado Especies Alco Mext para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoEspeciesAlcoMext}")
        case "derivados_vencidos" => logger.info(s"El valor del factor Acumulado Derivados Vencidos para el dia ${fecha.get} es ${calendarRecord.coefFactorAcumuladoDerivadosVencidos}")
        case _ =>
      }
    }
  }
}

/**
 * Builds instances either from the newest calendario partition or implicitly from any DataFrame,
 * always with the same implicit context.
 */
object CalendarioMercadoDSL {
  /**
   * Builds the DSL over the newest partition of outputDatabase.calendario. The implicits it
   * receives are passed unchanged to the new instance.
   */
  def loadCalendario()(implicit sqlContext: SQLContext, logger: Logger,
                       properties: PropertiesManager, calendarRecords: HashMap[String,CalendarRecord]): CalendarioMercadoDSL = {
    // The max aggregate returns exactly one row, and its value is null when the table has no rows.
    // The partition value is read as a string.
    val tableCalendarioMaxDataDatePart = sqlContext.sql(s"select max(data_date_part) from ${properties.outputDatabase}.calendario").map(_.getString(0)).first
    // ${max_data_date_part} is a plain string literal here (there is no s prefix), so it matches
    // that exact text in the tableCalendario template.
    val qry = properties.tableCalendario.replaceAllLiterally("${max_data_date_part}",tableCalendarioMaxDataDatePart)
    println(qry)
    // The resulting DataFrame becomes the calendar that every method of the instance filters by
    // fec_info and row_num.
    val df = sqlContext.sql(qry)
    new CalendarioMercadoDSL(df)
  }
  /**
   * With this conversion in implicit scope, a DataFrame can call the DSL methods directly. Each
   * conversion builds a new instance and so reruns the parameters query, while calendarRecords
   * stays the same implicit map.
   */
  implicit def DFToCalendarioMercado(dataframe:DataFrame)
                                    (implicit sqlContext: SQLContext, logger: Logger,
                                     properties: PropertiesManager, calendarRecords: HashMap[String,CalendarRecord])
  : CalendarioMercadoDSL = new CalendarioMercadoDSL(dataframe)
}

package com.calnono.calendario

import java.util.Locale

import com.calnono.arda.extensions.{DataframeWriter, HdfsDefrag}
import com.calnono.calendario.Helper.{getFlagFeriado, getFlagLaborable, fillSabDom}
import com.calnono.calendario.config.CalendarioSettings
import com.calnono.supra.core.spark.util.SQLSparkJob
import com.typesafe.config.Config
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.functions._
import org.joda.time.format.{DateTimeFormatter, DateTimeFormat}

import org.joda.time.Days
import org.joda.time.DateTime

import scala.annotation.tailrec

object CalendarioJob extends SQLSparkJob {

  def parseDate(row_num: Int, dt: DateTime): Calendario = {
    val yyyyMMdd: DateTimeFormatter = DateTimeFormat.forPattern("yyyyMMdd")
    val yyyy_MM_dd: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
    val nom_dia_semana_fmt_eng = DateTimeFormat.forPattern("EEE").withLocale(Locale.ENGLISH)
    val nom_dia_semana_fmt_esp = DateTimeFormat.forPattern("EEE").withLocale(new Locale("ES"))
    val nombre_dia_semana_fmt_eng = DateTimeFormat.forPattern("EEEE").withLocale(Locale.ENGLISH)
    val nombre_dia_semana_fmt_esp = DateTimeFormat.forPattern("EEEE").withLocale(new Locale("ES"))
    val nom_mes_fmt_eng = DateTimeFormat.forPattern("MMM").withLocale(Locale.ENGLISH)
    val nom_mes_fmt_esp = DateTimeFormat.forPattern("MMM").withLocale(new Locale("ES"))
    val nombre_mes_fmt_eng = DateTimeFormat.forPattern("MMMM").withLocale(Locale.ENGLISH)
    val nombre_mes_fmt_esp = DateTimeFormat.forPattern("MMMM").withLocale(new Locale("ES"))
    val semana_del_anio_fmt = DateTimeFormat.forPattern("w")
    Calendario(row_num,
            yyyyMMdd.print(dt),
            yyyy_MM_dd.print(dt),
            dt.getYear,
            dt.getMonthOfYear,
            dt.getDayOfMonth,
            nom_mes_fmt_eng.print(dt),
            nom_mes_fmt_esp.print(dt),
            nombre_mes_fmt_eng.print(dt),
            nombre_mes_fmt_esp.print(dt),
            nom_dia_semana_fmt_eng.print(dt),
            nom_dia_semana_fmt_esp.print(dt),
            nombre_dia_semana_fmt_eng.print(dt),
            nombre_dia_semana_fmt_esp.print(dt),
            semana_del_anio_fmt.print(dt),
            dt.dayOfMonth().getMaximumValue
    )
  }

  def getUltimosLaborablesMes(cal: DataFrame): DataFrame = {
    cal.registerTempTable("tmp")
    cal.sqlContext
      .sql("select anio as anio2, mes as mes2, max(dia) as dia2 from (select * from tmp where flag_laborable = 1) cal_laborable group by anio, mes")
      .withColumn("flag_ult_laborable_mes", lit(1))
  }

  def getLaborablesMesAnterior(cal: DataFrame): DataFrame = {
    cal.registerTempTable("tmp")
    cal.sqlContext
      .sql("""
         select laborable_mes_anterior_yyyy_mm_dd, regexp_replace(laborable_mes_anterior_yyyy_mm_dd, '-', '') as laborable_mes_anterior_yyyymmdd, fec_cruce
         from (
           select fec_yyyy_mm_dd as laborable_mes_anterior_yyyy_mm_dd,
             month(from_unixtime(unix_timestamp(fec_yyyymmdd, "yyyyMMdd"))) as month_cruce,
             year(from_unixtime(unix_timestamp(fec_yyyymmdd, "yyyyMMdd"))) as year_cruce
             from tmp where flag_ult_laborable_mes = 1) labPasados
         right join (
            select fec_yyyymmdd as fec_cruce,
            month(add_months(from_unixtime(unix_timestamp(fec_yyyymmdd, "yyyyMMdd")), -1)) as month_cruce2,
            year(add_months(from_unixtime(unix_timestamp(fec_yyyymmdd, "yyyyMMdd")), -1)) as year_cruce2 from tmp) calCruce
         on labPasados.month_cruce=calCruce.month_cruce2 and labPasados.year_cruce=calCruce.year_cruce2
      """)
  }

  def getLaborablesDiaAnteriorFeriado(cal: DataFrame,sqlContext:SQLContext): DataFrame = {
    import sqlContext.implicits._
    cal.registerTempTable("tmp")
    val calSeq =  cal.sqlContext
      .sql("select row_number() over (order by fec_yyyymmdd) as numSecuencia, fec_yyyymmdd, fec_yyyy_mm_dd, flag_laborable from tmp")

    val fechaIndiceFlag =  calSeq.map(row => (row.getAs[Int]("numSecuencia"),row.getAs[String]("fec_yyyymmdd"),row.getAs[Int]("flag_laborable")))

    val fechaIndiceMap = fechaIndiceFlag.map(x => (x._1,x._3)).collectAsMap()

    val fechaIndiceCorrespondiente = fechaIndiceFlag.map(x => (x._2,buscaLaborables(x._1, fechaIndiceMap)))

    val resultadofechaIndice = sqlContext.createDataFrame[(String,Int)](fechaIndiceCorrespondiente).toDF("fec_yyyymmdd","numSecuenciaLaborablePrevio")
    resultadofechaIndice.join(calSeq,resultadofechaIndice("numSecuenciaLaborablePrevio") === calSeq("numSecuencia"))
      .select(resultadofechaIndice("fec_yyyymmdd").as("fec_yyyymmdd2"),calSeq("fec_yyyymmdd").as("laborable_anterior_yyyymmdd"),calSeq("fec_yyyy_mm_dd").as("laborable_anterior_yyyy_mm_dd"))
  }

  /** Walks back from the given sequence index to the previous working day's index. */
  @tailrec
  def buscaLaborables(indice: Int, lista: scala.collection.Map[Int,Int]): Int = {
    if(indice <= 1) indice
    else if(lista(indice - 1) == 1) indice - 1
    else buscaLaborables(indice - 1, lista)
  }

  def getNumLaborablesMes(cal: DataFrame): DataFrame = {
    val calgrouped = cal.select("anio","mes","flag_laborable").groupBy("anio","mes").agg(sum("flag_laborable").as("num_dias_laborables_mes"))
    cal.join(calgrouped,Seq("anio","mes"),"left_outer")
  }

  def createCalendar(config: Config)(implicit sqlContext:SQLContext): DataFrame = {
    val properties = new CalendarioSettings(config)
    import sqlContext.implicits._
    val yyyy_MM_dd: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd")
    val from_dt = yyyy_MM_dd.parseDateTime(properties.from_date)
    val to_dt = yyyy_MM_dd.parseDateTime(properties.to_date)
    val daysBetween: Days = Days.daysBetween(from_dt, to_dt)
    val dateList = (0 to daysBetween.getDays()).map(t => (t, from_dt.plusDays(t)))
    val parsedDateList = dateList.map(t => parseDate(t._1,t._2))
    sqlContext.createDataFrame[Calendario](parsedDateList)
  }

  case class Calendario(row_num: Int, fec_yyyymmdd: String, fec_yyyy_mm_dd: String, anio: Int, mes: Int, dia: Int, nom_mes_eng: String, nom_mes_esp: String,
                        nombre_mes_eng: String, nombre_mes_esp: String, nom_dia_semana_eng:String, nom_dia_semana_esp:String, nombre_dia_semana_eng: String,
                        nombre_dia_semana_esp:String, num_semana:String, num_dias_mes:Int)

  /** Main function */
  override def run(config: Config)(implicit sqlContext:SQLContext): Unit = {

    val properties = new CalendarioSettings(config)
    import sqlContext.implicits._
    val calendario = createCalendar(config)

    val feriadosNacionalesMaxDataDatePart = sqlContext.sql(s"select max(data_date_part) from ${properties.database}.feriados_nacionales").map(t => t.getString(0)).first()

    val qry = properties.tableFeriadosNacionales.replaceAllLiterally("$\u007Bmax_data_date_part\u007D", feriadosNacionalesMaxDataDatePart)
    println(qry)
    val tableFeriadosNacionales = sqlContext.sql(qry)

    val calendarioFeriados = calendario
      .join(tableFeriadosNacionales, calendario("fec_yyyy_mm_dd") === tableFeriadosNacionales("fec_festivo"),"left_outer")
      .withColumn("desc_festivo",fillSabDom($"nom_dia_semana_eng", $"desc_festivo"))
      .withColumn("flag_feriado",  getFlagFeriado($"nom_dia_semana_eng", $"cod_tip_festivo"))
      .withColumn("flag_laborable",  getFlagLaborable($"flag_feriado"))

    val ultimosLaborablesMes = getUltimosLaborablesMes(calendarioFeriados)

    val laborablesDiaAnterior = getLaborablesDiaAnteriorFeriado(calendarioFeriados,sqlContext)

    val calendarioConLaborables = calendarioFeriados
      .join(ultimosLaborablesMes,calendarioFeriados("anio") === ultimosLaborablesMes("anio2") and calendarioFeriados("mes") === ultimosLaborablesMes("mes2") and calendarioFeriados("dia") === ultimosLaborablesMes("dia2"),"left_outer")
      .drop("anio2")
      .drop("mes2")
      .drop("dia2")
      .join(laborablesDiaAnterior,calendarioFeriados("fec_yyyymmdd") === laborablesDiaAnterior("fec_yyyymmdd2"),"left_outer")
      .drop("fec_yyyymmdd2")
    val laborablesMesAnterior = getLaborablesMesAnterior(calendarioConLaborables)

    sqlContext.sql(properties.createCalendario)
    println(s">>> Output Table: ${properties.outputTable}")

    val calWithMesAnterior = calendarioConLaborables
      .join(laborablesMesAnterior, calendarioConLaborables("fec_yyyymmdd") === laborablesMesAnterior("fec_cruce"))
      .drop("fec_cruce")
      .drop("data_date_part")
    val getNumLaborablesMesOrdered = getNumLaborablesMes(calWithMesAnterior).select("row_num","fec_yyyymmdd",
      "fec_yyyy_mm_dd",
      "anio",
      "mes",
      "dia",
      "nom_mes_eng",
      "nom_mes_esp",
      "nombre_mes_eng",
      "nombre_mes_esp",
      "nom_dia_semana_eng",
      "nom_dia_semana_esp",
      "nombre_dia_semana_eng",
      "nombre_dia_semana_esp",
      "num_semana",
      "num_dias_mes",
      "supra_source",
      "fec_festivo",
      "cod_tip_festivo",
      "cod_autonomia",
      "cod_pin",
      "cod_empresa",
      "dia_semana",
      "desc_festivo",
      "timest_ult_mod",
      "cod_entidad_ult_mod",
      "cod_sucursal_ult_mod",
      "cod_terminal_ult_mod",
      "cod_usuario_modificacion",
      "flag_feriado",
      "flag_laborable",
      "flag_ult_laborable_mes",
      "laborable_anterior_yyyymmdd",
      "laborable_anterior_yyyy_mm_dd",
      "laborable_mes_anterior_yyyy_mm_dd",
      "laborable_mes_anterior_yyyymmdd",
      "num_dias_laborables_mes")

    DataframeWriter.writeHdfs(getNumLaborablesMesOrdered, sqlContext, properties.outputTable, properties.loadDate, numFiles = 50)

    HdfsDefrag.defrag(getNumLaborablesMesOrdered, sqlContext, properties.outputTable, properties.loadDate)

  }
}

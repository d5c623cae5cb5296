package com.calnono.calendario.mercado

import com.calnono.calendario.CalendarioDriver
import com.calnono.supra.core.spark.util.SparkContextUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import scala.io.Source

object CalendarioMercadoDriverTest {
  @BeforeClass def input(): Unit = {
    stubs.HiveCli.main(Array("-f", "stubs/input/feriados_nacionales.sql"))
    CalendarioDriver.main(Array("-c", "calendario.conf", "-d", "20250101", "-s", "calnono", "-j", "calendario"))
    stubs.HiveCli.main(Array("-f", "stubs/input/mercado.sql"))
  }

  def run(table: String, date: String, cargaInicial: String = "FALSE", config: String = "calendarioMercado.conf"): Unit =
    CalendarioMercadoDriver.main(Array("-c", config, "-d", date, "-s", "calnono", "-j", table, "-g", "staging", "-i", cargaInicial))

  /** fec_info -> (coef_tasa_carry, coef_factor_indexacion, coef_factor_acumulado), with the row count of each date. */
  def read(table: String): (Map[String, (BigDecimal, BigDecimal, BigDecimal)], Map[String, Int]) =
    SparkContextUtil.withHiveContext("test") { hive =>
      val rows = hive.sql(s"select fec_info, coef_tasa_carry, coef_factor_indexacion, coef_factor_acumulado from calnono.$table")
        .collect().map(row => row.getString(0) -> (Option(row.getDecimal(1)).map(BigDecimal(_)).orNull,
          BigDecimal(row.getDecimal(2)), BigDecimal(row.getDecimal(3))))
      (rows.toMap, rows.groupBy(_._1).mapValues(_.length))
    }

  def failure(run: => Unit): String = try { run; fail("the run should fail"); "" } catch { case e: Exception => e.getMessage }
}

class CalendarioMercadoDriverTest {
  import CalendarioMercadoDriverTest._

  @Test def initialLoadWithItsConfigOnHdfs(): Unit = {
    val cluster = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build()
    try {
      val out = cluster.getFileSystem.create(new Path("/conf/calendarioMercado.conf"))
      out.write(Source.fromInputStream(getClass.getResourceAsStream("/calendarioMercado.conf"), "UTF-8").mkString.getBytes("UTF-8"))
      out.close()
      run("cm_inicial", "20241231", "TRUE", cluster.getURI + "/conf/calendarioMercado.conf")
    } finally cluster.shutdown()
    val (rows, _) = read("cm_inicial")
    assertEquals(Set("20241231", "20250101"), rows.keySet)
    // 3.60 on 31 December, base 360; December starts the accumulated factor at 0.
    assertEquals((BigDecimal("3.60"), BigDecimal("1.01"), BigDecimal(0)), rows("20241231"))
    // 1 January is a holiday: no rate, the factor of the working day before, and the year starts at 1.
    assertEquals((null, BigDecimal("1.01"), BigDecimal(1)), rows("20250101"))
  }

  @Test def dailyRunFollowsHolidaysAndReprocess(): Unit = {
    run("cm_diario", "20241231", "TRUE")
    Seq("20250102", "20250103", "20250107").foreach(run("cm_diario", _))
    val (rows, _) = read("cm_diario")
    assertEquals((BigDecimal(1) + BigDecimal("3.61") / 360).setScale(18, BigDecimal.RoundingMode.HALF_UP), rows("20250102")._2)
    // The Friday's run also computes the weekend and the Monday holiday, with the Friday's factor.
    assertEquals((null, rows("20250103")._2), (rows("20250106")._1, rows("20250106")._2))
    val days = Seq("20250102", "20250103", "20250104", "20250105", "20250106", "20250107")
    days.zip(days.tail).foreach { case (before, day) =>
      assertEquals(day, (rows(before)._3 * rows(before)._2).toDouble, rows(day)._3.toDouble, 1e-15)
    }

    run("cm_diario", "20250103")
    val (reprocessed, counts) = read("cm_diario")
    assertEquals(Map("20241231" -> 1, "20250101" -> 1, "20250102" -> 1, "20250103" -> 1, "20250104" -> 1,
      "20250105" -> 1, "20250106" -> 1), counts)
    assertEquals(rows("20250106"), reprocessed("20250106"))
  }

  @Test def errorPaths(): Unit = {
    assertTrue(failure(run("cm_error", "20250303")).startsWith("El cod_especie_ac BAIBAR_ON no se encuentra en asset_control_floating"))
    run("cm_error", "20241231", "TRUE")
    // 2 January was never computed: the Friday has no accumulated factor to start from.
    assertTrue(failure(run("cm_error", "20250103")).startsWith("Hay valores nulos en los coef_factor_acumulado"))
    // Rerun as a daily run, the first day has no working day before it in the table: it fails before
    // its reprocess removes anything.
    assertTrue(failure(run("cm_error", "20241231")).startsWith("Hay valores nulos en los coef_factor_acumulado"))
    assertEquals(Set("20241231", "20250101"), read("cm_error")._1.keySet)
  }

  @Test def initialLoadFollowsHolidaysIntoDecember(): Unit = {
    stubs.HiveCli.main(Array("-f", "002_mercado/src/test/resources/noviembre.sql"))
    run("cm_noviembre", "20241129", "TRUE")
    // 30 November and 1 December are a weekend: the initial load starts December at 0.
    assertEquals(BigDecimal(0), read("cm_noviembre")._1("20241201")._3)
  }
}

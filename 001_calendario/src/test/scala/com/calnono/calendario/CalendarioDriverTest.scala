package com.calnono.calendario

import java.io.File

import com.calnono.supra.core.spark.util.SparkContextUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class CalendarioDriverTest {

  @Test def buildsTheCalendarWithItsConfigOnHdfs(): Unit = {
    stubs.HiveCli.main(Array("-f", "stubs/input/feriados_nacionales.sql"))
    val cluster = new MiniDFSCluster.Builder(new Configuration()).numDataNodes(1).build()
    // The finally shuts the cluster down even if the driver throws. The table is read afterwards,
    // from the local warehouse directory.
    try {
      val out = cluster.getFileSystem.create(new Path("/conf/calendario.conf"))
      out.write(Source.fromInputStream(getClass.getResourceAsStream("/calendario.conf"), "UTF-8").mkString.getBytes("UTF-8"))
      out.close()
      // The config path is an hdfs URI on the mini cluster, so the driver must load its file from
      // HDFS rather than the class path.
      CalendarioDriver.main(Array("-c", cluster.getURI + "/conf/calendario.conf", "-d", "20250101", "-s", "calnono", "-j", "calendario"))
    } finally cluster.shutdown()

    val rows = SparkContextUtil.withHiveContext("test") { hive =>
      hive.sql("select fec_yyyymmdd, flag_feriado, flag_laborable, desc_festivo, laborable_anterior_yyyymmdd, " +
        "flag_ult_laborable_mes, num_dias_laborables_mes, laborable_mes_anterior_yyyymmdd " +
        "from calnono.calendario where data_date_part = '20250101'").collect()
        .map(row => row.getString(0) -> row).toMap
    }
    // 731 rows are two years of days: 366 for 2024 plus 365 for 2025.
    assertEquals(731, rows.size)
    // 1 January is a holiday on a Wednesday; 4 and 5 January a weekend.
    for (date <- Seq("20250101", "20250104", "20250105")) {
      assertEquals(date, 1, rows(date).getInt(1))
      assertEquals(date, 0, rows(date).getInt(2))
    }
    assertEquals(1, rows("20250102").getInt(2))
    assertEquals("SÁBADO", rows("20250104").getString(3))
    assertEquals("DOMINGO", rows("20250105").getString(3))
    // Saturday 4 to Monday 6 (a holiday): the Tuesday after looks back to Friday 3.
    assertEquals("20250103", rows("20250107").getString(4))
    val january = rows.values.filter(_.getString(0).startsWith("202501"))
    // Rows with a null in column 5 are skipped before getInt is called. The 31st is the only
    // January date flagged as the last working day of its month.
    assertEquals(Seq("20250131"), january.filter(row => !row.isNullAt(5) && row.getInt(5) == 1).map(_.getString(0)).toSeq)
    // January 2025 has 23 weekdays; taking away the holidays on the 1st and the 6th leaves 21.
    assertEquals(21L, rows("20250115").getLong(6))
    assertEquals("20241231", rows("20250115").getString(7))
    assertEquals("20250131", rows("20250214").getString(7))

    // The defrag step leaves the partition in one file.
    val partition = new File(System.getProperty("hive.metastore.warehouse.dir"), "calnono.db/calendario/data_date_part=20250101")
    // Names starting with a dot are left out of the count.
    assertEquals(1, partition.list().count(name => !name.startsWith(".")))
  }

  @Test def buscaLaborablesWalksBackToThePreviousWorkingDay(): Unit = {
    // As the asserts show, from 6 the search passes over 5, 4 and 3, whose flag is 0, and stops at
    // 2. From 3 it also stops at 2, and from 1 it gives 1.
    val flags = Map(1 -> 1, 2 -> 1, 3 -> 0, 4 -> 0, 5 -> 0, 6 -> 1)
    assertEquals(1, CalendarioJob.buscaLaborables(1, flags))
    assertEquals(2, CalendarioJob.buscaLaborables(3, flags))
    assertEquals(2, CalendarioJob.buscaLaborables(6, flags))
  }
}

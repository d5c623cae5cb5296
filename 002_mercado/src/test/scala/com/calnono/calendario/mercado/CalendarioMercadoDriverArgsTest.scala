/*
 * Checks that all seven options parse into Args. It then checks that
 * CalendarioMercadoDriver.loadParams and PropertiesManager expose them: load date, execution_date,
 * the qualified table name, staging database and initial-load flag.
 */
package com.calnono.calendario.mercado

import com.calnono.calendario.mercado.config.{Args, ArgsParser}
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class CalendarioMercadoDriverArgsTest {

  @Test def fullOptionsReachTheJobConfig(): Unit = {
    val args = ArgsParser.parse(Seq("-c", "calendarioMercado.conf", "-d", "20250102", "-e", "20250103", "-s", "calnono",
      "-j", "calendario_mercado", "-g", "staging", "-i", "TRUE"), Args())
    assertEquals(Some(Args("calendarioMercado.conf", "20250102", "20250103", "calnono", "calendario_mercado", "staging", "TRUE")), args)
    val config = CalendarioMercadoDriver.loadParams(ConfigFactory.load(args.get.cfgFile), args.get)
    val properties = new PropertiesManager(config)
    assertEquals("20250102", properties.loadDate)
    assertEquals("20250103", config.getString("execution_date"))
    // The database and table join with a dot: "calnono" and "calendario_mercado" give
    // "calnono.calendario_mercado".
    assertEquals("calnono.calendario_mercado", properties.fullQualifiedTableName)
    assertEquals("staging", properties.stagingDB)
    assertEquals("TRUE", properties.cargaInicial)
  }

  @Test def missingOptionGivesNone(): Unit = {
    // The required -g is missing here, so parse gives None. The absent -e and -i are optional and
    // would not cause this on their own.
    assertEquals(None, ArgsParser.parse(Seq("-c", "calendarioMercado.conf", "-d", "20250102", "-s", "calnono", "-j", "calendario_mercado"), Args()))
  }
}

/*
 * Checks that ArgsParser turns the four options into an Args and that CalendarioDriver.loadParams
 * merges those values into the configuration loaded from the named file. A run that leaves out -j
 * gives None.
 */
package com.calnono.calendario

import com.calnono.calendario.config.{Args, ArgsParser}
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

class CalendarioDriverArgsTest {

  @Test def fullOptionsReachTheJobConfig(): Unit = {
    val args = ArgsParser.parse(Seq("-c", "calendario.conf", "-d", "20250101", "-s", "calnono", "-j", "calendario"), Args())
    assertEquals(Some(Args("calendario.conf", "20250101", "calnono", "calendario")), args)
    val config = CalendarioDriver.loadParams(ConfigFactory.load(args.get.cfgFile), args.get)
    assertEquals("20250101", config.getString("load_date"))
    assertEquals("calnono", config.getString("database"))
    assertEquals("calendario", config.getString("table"))
    // from_date is not among the options, so this value comes from calendario.conf itself.
    assertEquals("2024-01-01", config.getString("from_date"))
  }

  @Test def missingOptionGivesNone(): Unit = {
    // Only -j is left out here, and that alone makes parse return None rather than an Args with an
    // empty table.
    assertEquals(None, ArgsParser.parse(Seq("-c", "calendario.conf", "-d", "20250101", "-s", "calnono"), Args()))
  }
}

// Stand-in for the maker's platform library (com.calnono.supra.core), which no registry serves:
// only the members that this project calls.
package com.calnono.supra.core.spark.util

import com.typesafe.config.Config
import org.apache.spark.sql.SQLContext

/** A batch job that a driver runs with its configuration and SQL context. */
trait SQLSparkJob {
  def run(config: Config)(implicit sqlContext: SQLContext): Unit
}

// Stand-in for the maker's platform library (com.calnono.supra.core), which no registry serves:
// only the members that this project calls.
package com.calnono.supra.core.spark.util

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.sql.hive.HiveContext

object SparkContextUtil {

  /**
    * Creates the SparkContext (master and settings from the spark.* system properties, as
    * spark-submit passes them) and a HiveContext, hands it to f and stops the context however f ends.
    */
  def withHiveContext[T](appName: String)(f: HiveContext => T): T = {
    // Hive 1.2's metastore (DataNucleus 3) reads the minor Java version and maps no types on Java 9+.
    System.setProperty("java.version", "1.8")
    val conf = new SparkConf().setAppName(appName)
      // On Java 9+ Spark cannot find the Hive jars by walking the class loaders: hand it the class path.
      .setIfMissing("spark.sql.hive.metastore.jars", System.getProperty("java.class.path"))
      .setIfMissing("spark.sql.hive.metastore.sharedPrefixes",
        "java.sql,javax.sql,javax.transaction.xa,javax.script,org.apache.derby")
    val sc = new SparkContext(conf)
    try f(new HiveContext(sc)) finally sc.stop()
  }
}

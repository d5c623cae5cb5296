// Stand-in for the Hive command line, used by stubs/hive: runs the statements of a file (-f) or of
// a string (-e) against the local metastore, and prints the rows that each one returns.
package stubs

import com.calnono.supra.core.spark.util.SparkContextUtil

import scala.io.Source

object HiveCli {
  def main(args: Array[String]): Unit = {
    val text = args match {
      case Array("-f", file) => Source.fromFile(file, "UTF-8").mkString
      case Array("-e", statements) => statements
      case _ =>
        System.err.println("usage: stubs/hive -f <file.sql> | -e \"<statements>\"")
        sys.exit(1)
    }
    val statements = text.split("\n").filterNot(_.trim.startsWith("--")).mkString("\n")
      .split(";").map(_.trim).filter(_.nonEmpty)
    SparkContextUtil.withHiveContext("Hive") { hive =>
      hive.sparkContext.setLogLevel("WARN")
      statements.foreach(statement => hive.sql(statement).collect().foreach(row => println(row.mkString("\t"))))
    }
  }
}

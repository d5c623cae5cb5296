// Stand-in for the maker's platform library (com.calnono.arda.extensions), which no registry
// serves: only the members that this project calls.
package com.calnono.arda.extensions

import org.apache.spark.sql.{DataFrame, SQLContext, SaveMode}
import org.apache.spark.sql.functions.lit

object DataframeWriter {

  /**
    * Writes the rows of df into partition data_date_part=loadDate of the Hive table, replacing that
    * partition, in at most numFiles files. Needs hive.exec.dynamic.partition.mode nonstrict.
    */
  def writeHdfs(df: DataFrame, sqlContext: SQLContext, table: String, loadDate: String, numFiles: Int): Unit = {
    df.withColumn("data_date_part", lit(loadDate))
      .coalesce(numFiles)
      .write.mode(SaveMode.Overwrite).partitionBy("data_date_part")
      .insertInto(table)
  }
}

// Stand-in for the maker's platform library (com.calnono.arda.extensions), which no registry
// serves: only the members that this project calls.
package com.calnono.arda.extensions

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.sql.functions.{col, input_file_name}

object HdfsDefrag {

  /**
    * Rewrites partition data_date_part=loadDate of the table, which holds the rows of df, in as few
    * files as its size needs: one per block of its file system.
    */
  def defrag(df: DataFrame, sqlContext: SQLContext, table: String, loadDate: String): Unit = {
    val files = sqlContext.table(table).where(col("data_date_part") === loadDate)
      .select(input_file_name()).distinct().collect().map(row => new Path(row.getString(0)))
    if (files.nonEmpty) {
      val fs = files.head.getFileSystem(sqlContext.sparkContext.hadoopConfiguration)
      val size = fs.getContentSummary(files.head.getParent).getLength
      val numFiles = math.max(1, math.ceil(size.toDouble / fs.getDefaultBlockSize(files.head)).toInt)
      DataframeWriter.writeHdfs(df, sqlContext, table, loadDate, numFiles)
    }
  }
}

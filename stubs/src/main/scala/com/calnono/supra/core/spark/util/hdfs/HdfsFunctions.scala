// Stand-in for the maker's platform library (com.calnono.supra.core), which no registry serves:
// only the members that this project calls.
package com.calnono.supra.core.spark.util.hdfs

import java.io.InputStream
import java.net.URI

import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.SparkConf
import org.apache.spark.deploy.SparkHadoopUtil

trait HdfsFunctions {

  /** Opens path under the Hadoop configuration of sparkConf, hands f the stream and closes it. */
  def withHdfsFile[T](sparkConf: SparkConf, path: String)(f: InputStream => T): T = {
    val hadoopConf = SparkHadoopUtil.get.newConfiguration(sparkConf)
    val in = FileSystem.get(new URI(path), hadoopConf).open(new Path(path))
    try f(in) finally in.close()
  }
}

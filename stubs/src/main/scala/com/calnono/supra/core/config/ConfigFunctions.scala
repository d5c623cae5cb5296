// Stand-in for the maker's platform library (com.calnono.supra.core), which no registry serves:
// only the members that this project calls.
package com.calnono.supra.core.config

import com.typesafe.config.{ConfigValue, ConfigValueFactory}

import scala.language.implicitConversions

object ConfigFunctions {
  /** Lets a plain String be handed to Config.withValue. */
  implicit def stringToConfigValue(value: String): ConfigValue = ConfigValueFactory.fromAnyRef(value)
}

/*
 * Holds one calendar date's market coefficients as mutable fields that callers fill in after
 * construction; each BigDecimal starts null and the holiday flag false until assigned. The state
 * can be dumped two ways: toString gives a fixed hand-written listing, and the mixed-in Debug
 * trait walks the class's fields by reflection.
 */
package com.calnono.calendario.mercado

class CalendarRecord extends Debug {

  /**
   * toString leaves this flag out, so only debugVars shows it.
   */
  var esFeriado: Boolean = false
  var fec_info: String = null
  /**
   * An unassigned coefficient stays null, and string concatenation in toString prints it as the
   * text null rather than failing.
   */
  var coefTasaCarry: BigDecimal = null
  var coefTasaCarryAlcoMnac: BigDecimal = null
  var coefTasaCarryAlcoMext: BigDecimal = null
  var coefTasaCarryDerivadosVencidos: BigDecimal = null

  var coefFactorIndexacion: BigDecimal = null
  var coefFactorIndexacionAlcoMnac: BigDecimal = null
  var coefFactorIndexacionAlcoMext: BigDecimal = null
  var coefFactorIndexacionEspeciesAlcoMnac: BigDecimal = null
  var coefFactorIndexacionEspeciesAlcoMext: BigDecimal = null
  var coefFactorIndexacionDerivadosVencidos: BigDecimal = null

  var coefFactorAcumulado: BigDecimal = null
  var coefFactorIndexacionEspecies: BigDecimal = null
  var coefFactorAcumuladoEspecies: BigDecimal = null

  var coefFactorAcumuladoAlcoMnac: BigDecimal = null
  var coefFactorAcumuladoAlcoMext: BigDecimal = null
  var coefFactorAcumuladoEspeciesAlcoMnac: BigDecimal = null
  var coefFactorAcumuladoEspeciesAlcoMext: BigDecimal = null
  var coefFactorAcumuladoDerivadosVencidos: BigDecimal = null

  /**
   * Entries follow this hand-written order, not declaration order; on a fresh record every value
   * prints as null.
   */
  override def toString(): String = {
    "(fec_info:" + fec_info +
    ", coefTasaCarry: " + coefTasaCarry +
    ", coefTasaCarryAlcoMnac: " + coefTasaCarryAlcoMnac +
    ", coefTasaCarryAlcoMext: " + coefTasaCarryAlcoMext +
    ", coefTasaCarryDerivadosVencidos: " + coefTasaCarryDerivadosVencidos +
    ", coefFactorIndexacion: " + coefFactorIndexacion +
    " , coefFactorAcumulado: " + coefFactorAcumulado +
    ", coefFactorIndexacionEspecies: " + coefFactorIndexacionEspecies +
    ", coefFactorAcumuladoEspecies: " + coefFactorAcumuladoEspecies +
    " , coefFactorIndexacionAlcoMnac: " + coefFactorIndexacionAlcoMnac +
    ", coefFactorIndexacionAlcoMext: " + coefFactorIndexacionAlcoMext +
    ", coefFactorIndexacionDerivadosVencidos: " + coefFactorIndexacionDerivadosVencidos +
    " , coefFactorIndexacionEspeciesAlcoMnac: " +  coefFactorIndexacionEspeciesAlcoMnac +
    ", coefFactorIndexacionEspeciesAlcoMext: " + coefFactorIndexacionEspeciesAlcoMext +
    ", coefFactorAcumuladoAlcoMnac: " + coefFactorAcumuladoAlcoMnac +
    ", coefFactorAcumuladoAlcoMext: " + coefFactorAcumuladoAlcoMext +
    ", coefFactorAcumuladoEspeciesAlcoMnac: " + coefFactorAcumuladoEspeciesAlcoMnac +
    ", coefFactorAcumuladoEspeciesAlcoMext: " + coefFactorAcumuladoEspeciesAlcoMext +
    ", coefFactorAcumuladoDerivadosVencidos: " + coefFactorAcumuladoDerivadosVencidos + ")"
  }

}

trait Debug {
  // Prints every declared field of the instance with its current value, via reflection
  def debugVars(): Any = {
    var i = 0
    // getDeclaredFields covers only fields declared on the runtime class itself, not inherited
    // ones, and the JVM does not promise their order.
    val vars = this.getClass.getDeclaredFields
    vars.foreach(v => {
    // Scala vars compile to private fields, so without this the reflective get would throw
    // IllegalAccessException.
    v.setAccessible(true)
    // vars(i) is the same field as v, since i advances once per element in step with foreach.
    println("Field: " + vars(i).getName + " => " + vars(i).get(this))
    i += 1
    })
  }
}

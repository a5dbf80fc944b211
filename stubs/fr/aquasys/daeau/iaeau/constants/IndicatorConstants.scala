// Stand-in for the maker's fr.aquasys.daeau.iaeau.constants.IndicatorConstants: indicator kinds of the situation maps and trend codes.
package fr.aquasys.daeau.iaeau.constants

object IndicatorConstants {
  val MAP_SITUATION = "MAP_SITUATION"
  val MAP_ONDES = "ONDES"
  val THRESHOLD = "THRESHOLD"
  val IPS = "IPS"
  val TREND_RISE = 0
  val TREND_FALL = 1
  val TREND_STABLE = 2
}

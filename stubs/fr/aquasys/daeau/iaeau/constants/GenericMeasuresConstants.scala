// Stand-in for the maker's fr.aquasys.daeau.iaeau.constants.GenericMeasuresConstants: object and measure kinds of GenericMeasure.
package fr.aquasys.daeau.iaeau.constants

object GenericMeasuresConstants {
  val OBJECT_GLOBAL = 0
  val OBJECT_LAND = 1
  val MEASURE_TYPE_RSEAU_LAND_PARAMETERS = 1
  val MEASURE_TYPE_RSEAU_TERRITORY_RESULT = 2
}

// Stand-in for the monthly average returned by the maker's PiezometerMeasureDao.getAllMonthAverages.
package fr.aquasys.daeau.piezometry.model.measure

/**
  * @param month "yyyy-MM"
  */
case class PiezometerMonthAverage(month: String, value: Double) {
  /** ["yyyy-MM",value], without spaces, as sent to the IPS service. */
  def getSPIMeasureString(): String = "[\"" + month + "\"," + value + "]"
}

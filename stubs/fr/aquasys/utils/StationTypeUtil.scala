// Stand-in for the maker's fr.aquasys.utils.StationTypeUtil: station type names and codes.
package fr.aquasys.utils

object StationTypeUtil {
  val PIEZOMETRY = "piezometry"
  val HYDROMETRY = "hydrometry"
  val PLUVIOMETRY = "pluviometry"

  /** Normalises a station type, e.g. "Hydro" or "HYDROMETRY" gives "hydrometry"; anything else is returned unchanged. */
  def StationType(stationType: String): String = Option(stationType).map(_.trim.toLowerCase) match {
    case Some(s) if s.startsWith("piezo") => PIEZOMETRY
    case Some(s) if s.startsWith("hydro") => HYDROMETRY
    case Some(s) if s.startsWith("pluvio") => PLUVIOMETRY
    case _ => stationType
  }

  /** The numeric code of a station type: piezometry 1, hydrometry 2, pluviometry 3, anything else 0. */
  def StationTypeCode(stationType: String): Int = StationType(stationType) match {
    case PIEZOMETRY => 1
    case HYDROMETRY => 2
    case PLUVIOMETRY => 3
    case _ => 0
  }
}

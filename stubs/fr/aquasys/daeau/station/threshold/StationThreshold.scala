// Stand-in for the maker's fr.aquasys.daeau.station.threshold.StationThreshold: one row of station_thresholds.
package fr.aquasys.daeau.station.threshold

/**
  * @param isOverrunThreshold "1" for a threshold crossed upwards, anything else downwards
  * @param dataType the typeid it applies to, as text; None for every type
  * @param month01 value used in January instead of value (and so on to month12)
  */
case class StationThreshold(id: Option[Int], code: Option[String], stationType: Option[String], name: Option[String],
                            value: Option[Double], isOverrunThreshold: Option[String], dataType: Option[String],
                            htmlColor: Option[String], color: Option[Int],
                            month01: Option[Double] = None, month02: Option[Double] = None, month03: Option[Double] = None,
                            month04: Option[Double] = None, month05: Option[Double] = None, month06: Option[Double] = None,
                            month07: Option[Double] = None, month08: Option[Double] = None, month09: Option[Double] = None,
                            month10: Option[Double] = None, month11: Option[Double] = None, month12: Option[Double] = None)

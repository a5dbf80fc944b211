// Stand-in for the maker's fr.aquasys.daeau.station.rpc.MinMaxLevelStat: a station's extreme levels over its history.
package fr.aquasys.daeau.station.rpc

import org.joda.time.DateTime

/**
  * @param filledPercent position of the last value between min (0) and max (100)
  */
case class MinMaxLevelStat(idStation: Int, minValue: Double, minDate: DateTime, maxValue: Double, maxDate: DateTime,
                           filledPercent: Double)

// Stand-in for the maker's fr.aquasys.daeau.station.links.landmark.StationChartLandmarks: a piezometer's latest landmark.
package fr.aquasys.daeau.station.links.landmark

/**
  * @param lastlandmark NGF altitude of the latest landmark (depth = landmark - level)
  */
case class StationChartLandmarks(id: Int, lastlandmark: Option[Double])

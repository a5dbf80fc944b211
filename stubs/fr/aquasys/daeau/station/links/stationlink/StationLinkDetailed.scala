// Stand-in for the maker's fr.aquasys.daeau.station.links.stationlink.StationLinkDetailed: a station linked to another.
package fr.aquasys.daeau.station.links.stationlink

/**
  * Station type codes: 1 piezometry, 2 pluviometry.
  */
case class StationLinkDetailed(stationCode: String, stationType: Long, stationLinkedId: Int, stationLinkedCode: Option[String],
                               stationLinkedType: Int, stationLinkedName: Option[String])

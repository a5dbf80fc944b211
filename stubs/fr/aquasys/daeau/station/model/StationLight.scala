// Stand-in for the maker's fr.aquasys.daeau.station.model.StationLight: a station of any type.
package fr.aquasys.daeau.station.model

case class StationLight(id: Int, stationType: String, code: Option[String], name: Option[String])

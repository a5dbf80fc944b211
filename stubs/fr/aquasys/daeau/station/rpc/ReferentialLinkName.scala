// Stand-in for the maker's fr.aquasys.daeau.station.rpc.ReferentialLinkName: a station's link to a water mass or aquifer.
package fr.aquasys.daeau.station.rpc

case class ReferentialLinkName(idStation: Int, code_me: Option[String], name: Option[String])

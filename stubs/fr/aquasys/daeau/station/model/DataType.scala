// Stand-in for the maker's fr.aquasys.daeau.station.model.DataType: a measure type (typeid) of a station type.
package fr.aquasys.daeau.station.model

case class DataType(id: Int, name: Option[String])

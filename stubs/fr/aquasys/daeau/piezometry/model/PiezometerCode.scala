// Stand-in for the maker's fr.aquasys.daeau.piezometry.model.PiezometerCode: id, code and name of a piezometer.
package fr.aquasys.daeau.piezometry.model

case class PiezometerCode(id: Long, code: String, name: Option[String] = None)

// Stand-in for the maker's fr.aquasys.daeau.export.ExportedData: one cell of an exported table.
package fr.aquasys.daeau.export

/** None gives an empty cell. */
case class ExportedData(value: Option[String])

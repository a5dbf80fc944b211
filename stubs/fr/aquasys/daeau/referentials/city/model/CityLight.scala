// Stand-in for the maker's fr.aquasys.daeau.referentials.city.model.CityLight: a town, by its code.
package fr.aquasys.daeau.referentials.city.model

case class CityLight(code: String, name: Option[String])

// Stand-in for the maker's fr.aquasys.daeau.administration.model.SieauParameters: one application parameter.
package fr.aquasys.daeau.administration.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

case class SieauParameters(module: String, parameter: String, value: Option[String])

object SieauParameters {
  val parser: RowParser[SieauParameters] = get[Option[String]]("module") ~ get[String]("parameter") ~ get[Option[String]]("value") map {
    case module ~ parameter ~ value => SieauParameters(module.getOrElse(""), parameter, value)
  }
}

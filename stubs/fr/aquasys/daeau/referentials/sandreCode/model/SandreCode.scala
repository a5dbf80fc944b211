// Stand-in for the maker's fr.aquasys.daeau.referentials.sandreCode.model.SandreCode: one code of a referential list.
package fr.aquasys.daeau.referentials.sandreCode.model

import anorm.SqlParser.get
import anorm.{RowParser, ~}

/** field names the list (e.g. "HYDRO.OBSERVATIONS_MODALITES_4"). */
case class SandreCode(field: String, code: String, name: Option[String], reference: Option[String])

object SandreCode {
  val parser: RowParser[SandreCode] = get[String]("field") ~ get[String]("code") ~ get[Option[String]]("name") ~ get[Option[String]]("reference") map {
    case field ~ code ~ name ~ reference => SandreCode(field, code, name, reference)
  }
}

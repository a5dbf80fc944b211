// Stand-in for the maker's fr.aquasys.daeau.iaeau.model types of the asynchronous chain calls (launch parameters, wanted outputs, poll result).
package fr.aquasys.daeau.iaeau.model

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json._

case class ChainParameter(idNode: Int, code: String, value: String, updateDate: DateTime, updateLogin: String)

object ChainParameter {
  implicit val writes: OWrites[ChainParameter] = Json.writes[ChainParameter]
}

case class SieauWantedAquasysData(idNode: Int, idOutput: Int, optional: Option[Boolean] = None)

object SieauWantedAquasysData {
  implicit val writes: OWrites[SieauWantedAquasysData] = Json.writes[SieauWantedAquasysData]
}

case class SieauCallResult(status: Option[String] = None, error: Option[String] = None, data: Option[Seq[AquasysData]] = None)

object SieauCallResult {
  implicit val reads: Reads[SieauCallResult] = Json.reads[SieauCallResult]
}

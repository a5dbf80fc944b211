// Stand-in for the maker's fr.aquasys.utils.SettingUtil: typed reading of the application parameters.
package fr.aquasys.utils

import fr.aquasys.daeau.administration.model.SieauParameters
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.util.Try

/** Finds the parameter with that name and parses its value; a missing value or a parse failure gives None. */
object SettingUtil {
  def getSIEauSetting(parameters: Seq[SieauParameters], name: String): Option[String] =
    parameters.find(_.parameter == name).flatMap(_.value).map(_.trim)

  /** "true"/"1" are true, "false"/"0" are false. */
  def getSIEauSettingBool(parameters: Seq[SieauParameters], name: String): Option[Boolean] =
    getSIEauSetting(parameters, name).map(_.toLowerCase).collect {
      case "true" | "1" => true
      case "false" | "0" => false
    }

  /** A decimal comma is accepted, e.g. "2,5". */
  def getSIEauSettingDouble(parameters: Seq[SieauParameters], name: String): Option[Double] =
    getSIEauSetting(parameters, name).flatMap(v => Try(v.replace(',', '.').toDouble).toOption)

  def getSIEauSettingInt(parameters: Seq[SieauParameters], name: String): Option[Int] =
    getSIEauSetting(parameters, name).flatMap(v => Try(v.toInt).toOption)

  /** Epoch milliseconds, "dd/MM/yyyy" or ISO-8601 ("yyyy-MM-dd..."). */
  def getSIEauSettingDate(parameters: Seq[SieauParameters], name: String): Option[DateTime] =
    getSIEauSetting(parameters, name).flatMap(v =>
      Try(new DateTime(v.toLong))
        .orElse(Try(DateTimeFormat.forPattern("dd/MM/yyyy").parseDateTime(v)))
        .orElse(Try(DateTime.parse(v)))
        .toOption)
}

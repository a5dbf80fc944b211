// Stand-in for the maker's fr.aquasys.utils.DateTimeFormatUtil: JSON formats of Joda dates.
package fr.aquasys.utils

import org.joda.time.DateTime
import play.api.libs.json._

import scala.util.Try

/**
 * A DateTime is written as epoch milliseconds and read from a number (epoch milliseconds) or from an
 * ISO-8601 text (e.g. "2020-12-25" or "2020-12-25T10:00:00Z"). The Option format maps null or an
 * absent value to None.
 */
object DateTimeFormatUtil {
  implicit val datetimeFormat: Format[DateTime] = Format[DateTime](
    Reads {
      case JsNumber(n) => JsSuccess(new DateTime(n.toLong))
      case JsString(s) => Try(DateTime.parse(s)).map(JsSuccess(_)).getOrElse(JsError("error.expected.date.isoformat"))
      case _ => JsError("error.expected.date")
    },
    Writes(d => JsNumber(d.getMillis))
  )

  implicit val datetimeFormatOpt: Format[Option[DateTime]] = Format[Option[DateTime]](
    Reads {
      case JsNull => JsSuccess(None)
      case js => datetimeFormat.reads(js).map(Some(_))
    },
    Writes(o => o.map(datetimeFormat.writes).getOrElse(JsNull))
  )
}

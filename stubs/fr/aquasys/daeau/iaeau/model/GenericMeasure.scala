// Stand-in for the maker's fr.aquasys.daeau.iaeau.model.GenericMeasure: a dated value (or named parameter) attached to any object.
package fr.aquasys.daeau.iaeau.model

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

case class GenericMeasure(objectType: Int, objectId: Int, measureType: Int, date: Option[DateTime] = None,
                          value: Option[Double] = None, valueStr: Option[String] = None, valueStr2: Option[String] = None,
                          value1: Option[Double] = None, value2: Option[Double] = None, value3: Option[Double] = None,
                          value4: Option[Double] = None, updateDate: Option[DateTime] = None, updateLogin: Option[String] = None)

object GenericMeasure {
  implicit val format: OFormat[GenericMeasure] = Json.using[Json.WithDefaultValues].format[GenericMeasure]
}

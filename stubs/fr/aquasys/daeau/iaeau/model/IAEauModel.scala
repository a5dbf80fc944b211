// Stand-in for the maker's fr.aquasys.daeau.iaeau.model.IAEauModel: a prediction model set on a station.
package fr.aquasys.daeau.iaeau.model

import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.{Json, OFormat}

/** status: 1 done, 2 to calculate, 3 error, 4 running. */
case class IAEauModel(idModel: Int, idStation: Int, stationType: String, typeId: Int, typeModel: String,
                      name: Option[String] = None, params: Option[String] = None, chainCode: Option[String] = None,
                      horizon: Option[Int] = None, horizonMode: Option[String] = None, calculationMode: Option[String] = None,
                      simulationDate: Option[DateTime] = None, simulationEndDate: Option[DateTime] = None, recurPeriod: Option[String] = None,
                      status: Option[Int] = None, jobExecutionId: Option[Long] = None, scheduled: Option[Boolean] = None,
                      updateLogin: Option[String] = None, updateDate: Option[DateTime] = None)

object IAEauModel {
  implicit val format: OFormat[IAEauModel] = Json.format[IAEauModel]
}

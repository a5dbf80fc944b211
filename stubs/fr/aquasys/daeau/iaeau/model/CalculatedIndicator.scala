// Stand-in for the maker's fr.aquasys.daeau.iaeau.model indicator row: one station's result on a situation map.
package fr.aquasys.daeau.iaeau.model

import org.joda.time.DateTime
import play.api.libs.json.JsValue

/** date is the date of the measure used; resultClass the class or colour; values holds the result's other figures. */
case class CalculatedIndicator(stationId: Int, mapSituationId: Int, simulationDate: DateTime, date: DateTime,
                               thresholdName: Option[String] = None, thresholdValue: Option[Double] = None,
                               resultClass: Option[String] = None, trend: Option[Int] = None, comment: Option[String] = None,
                               values: Option[JsValue] = None)

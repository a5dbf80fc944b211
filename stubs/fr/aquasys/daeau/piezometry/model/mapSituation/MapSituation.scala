// Stand-in for the maker's fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation: a situation map (piezometry or hydrometry) and the state of its last run.
package fr.aquasys.daeau.piezometry.model.mapSituation

import anorm.{Macro, RowParser}
import org.joda.time.DateTime

/**
 * typeId is the measure data type only. status is the run state: 0 waiting for a manual run, 1 done, 2 failed.
 * params is the JSON of the indicator's filter; calculType is "period", "date", "daily" or "now".
 */
case class MapSituation(id: Int,
                        name: Option[String] = None,
                        indicatorType: Option[String] = None,
                        typeId: Option[Int] = None,
                        params: Option[String] = None,
                        calculType: Option[String] = None,
                        startPeriod: Option[DateTime] = None,
                        endPeriod: Option[DateTime] = None,
                        recurrence: Option[String] = None,
                        usePredict: Option[Boolean] = None,
                        exportCSV: Option[Boolean] = None,
                        status: Option[Int] = None,
                        progress: Option[Double] = None,
                        nbResults: Option[Int] = None,
                        simulationDate: Option[DateTime] = None,
                        lastExecution: Option[DateTime] = None)

object MapSituation {
  /** Columns of table map_situations are the field names in lower case. */
  val parser: RowParser[MapSituation] = Macro.namedParser[MapSituation]
}

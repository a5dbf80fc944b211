/*
 * Holds a station's alert settings, with optional threshold, type and missing-data limit,
 * convertible to JSON.
 */
package Alerting.domain

import ai.x.play.json.Jsonx
import ai.x.play.json.Encoders.encoder
import play.api.libs.json.Format

  case class AlertParameter(stationId:Int, thresholdId:Option[Int], typeId:Option[Int], timeLinitMissingData:Option[Int])
  object AlertParameter{
    /**
     * Jsonx derives both reading and writing, using the case class field names as JSON keys.
     */
    implicit val format: Format[AlertParameter] = Jsonx.formatCaseClass[AlertParameter]
  }

/*
 * Carries the settings for a threshold indicator calculation and reads them from or writes them to
 * JSON.
 */
package Alerting.controllers.calcul.mapSituation.piezo.thresholdIndicator

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * Only validOnly, refUsed and the three customCalcul fields must be given when calling the
 * constructor. The other Option fields fall back to filled defaults, such as 30 for
 * nbDaysWithoutMeasuresMax and 0.1 for fluctuationPercentage.
 */
case class ThresholdIndicatorParams(validOnly: Boolean,
                                    nbYearsHistoRequired: Option[Int] = Some(1),
                                    nbDaysWithoutMeasuresMax: Option[Int] = Some(30),
                                    fluctuationPercentage: Option[Double] = Some(0.1),
                                    nbDaysForTrendCalculation: Option[Int] = Some(7),
                                    allStations: Option[Boolean] = Some(true),
                                    stationIds: Option[Seq[Int]    ] = None,
                                    refUsed: Option[String],
                                    customCalculMethod: Option[String],
                                    customCalculDailyGroup: Option[String],
                                    customCalculNbDays: Option[Int])

object ThresholdIndicatorParams {
  /**
   * Being implicit, this format is found wherever Play JSON needs a Format for these params.
   */
  implicit val format: Format[ThresholdIndicatorParams] = Jsonx.formatCaseClass[ThresholdIndicatorParams]}

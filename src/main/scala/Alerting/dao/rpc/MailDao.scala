package Alerting.dao.rpc

import Alerting.model.Measure
import fr.aquasys.daeau.station.model.{MeasureDate, StationLight}
import fr.aquasys.daeau.station.threshold.StationThreshold
import fr.aquasys.utils.ThresholdUtil
import javax.inject.{Inject, Singleton}

/**
 * Fills the alert mail templates. Each placeholder is replaced everywhere it occurs; unknown ones stay as written.
 */
@Singleton
class MailDao @Inject()() {

  /**
   * Placeholders {code}, {name}, {stationType}, {thresholdTitle}, {thresholdValue} (the value at the measure's date),
   * {overrun} ("Above threshold" / "Below threshold"), {lastMeasure}, {dateLastMeasure} (dd/MM/yyyy HH:mm:ss) and
   * {applicationUrl} (APPLICATION_URL, or empty).
   */
  def getMailContent(template: String, station: StationLight, measure: Measure, threshold: StationThreshold): String =
    template
      .replace("{code}", station.code.getOrElse(""))
      .replace("{name}", station.name.getOrElse(""))
      .replace("{stationType}", station.stationType)
      .replace("{thresholdTitle}", threshold.name.getOrElse("<Seuil sans nom>"))
      .replace("{thresholdValue}", ThresholdUtil.getThresholdValue(threshold, measure.date).toString)
      .replace("{overrun}", if (threshold.isOverrunThreshold.contains("1")) "Above threshold" else "Below threshold")
      .replace("{lastMeasure}", measure.value.toString)
      .replace("{dateLastMeasure}", measure.date.toString("dd/MM/yyyy HH:mm:ss"))
      .replace("{applicationUrl}", sys.env.getOrElse("APPLICATION_URL", ""))

  /**
   * Placeholders {code}, {name}, {stationType}, {dataType}, {dateLastMeasure} (dd/MM/yyyy HH:mm:ss, or "aucune" without
   * a measure) and {applicationUrl}.
   */
  def getMailNoMeasureContent(template: String, station: StationLight, lastMeasure: Option[MeasureDate],
                              applicationUrl: String, dataTypeName: String): String =
    template
      .replace("{code}", station.code.getOrElse(""))
      .replace("{name}", station.name.getOrElse(""))
      .replace("{stationType}", station.stationType)
      .replace("{dataType}", dataTypeName)
      .replace("{dateLastMeasure}", lastMeasure.map(_.date.toString("dd/MM/yyyy HH:mm:ss")).getOrElse("aucune"))
      .replace("{applicationUrl}", applicationUrl)
}

/*
 * Holds a dated dose value and converts it to JSON, from a two-column SQL row, into a tabular
 * AquasysData payload, or into a MaterielChronicle entry.
 */
package Alerting.controllers.calcul.rseau.domain.optirrig.inputs

import fr.aquasys.daeau.iaeau.model._
import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import org.joda.time.DateTime
import play.api.libs.json.{Format, Json}
import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.~
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat

case class SGDose(date: DateTime, dose: Double)

object SGDose {
  implicit val format: Format[SGDose] = Jsonx.formatCaseClass[SGDose]
  // Columns are read by position: 1 = date, 2 = dose
  implicit val parser = get[DateTime](1) ~
    get[Double](2) map {
    case date ~ dose =>
      SGDose(date, dose)
  }

  /**
   * Column numbers here must match the value order in each row that toAquasysData builds: date
   * first, then dose.
   */
  val jsonColumns =
    """[{"column":1,"name":"Date","dataFormat":"date"},{"column":2,"name":"Dose","dataFormat":"number"}]"""

  def toAquasysData(data: Seq[SGDose]): AquasysData =
    // The .get throws if this JSON stops validating, and dates are stored as epoch milliseconds.
    AquasysData(3, Some(1), Json.parse(jsonColumns).validate[Seq[AquasysDataColumn]].get,
      Some("irrig_file.csv"), data = data.map(d => Seq(new IAVal(d.date.getMillis), new IAVal(d.dose))))

  /**
   * Only the date and dose come from the input; every other field is fixed or None.
   */
  def toMaterielChronicle(dose: SGDose): MaterielChronicle = MaterielChronicle(
    "divers", 0, 1, Some(dose.date), Some(dose.dose), None, None)

}

/*
 * Holds one land's daily water figures and converts them from a database row and to and from JSON.
 * The companion's Anorm parser builds an instance from result columns 1 to 12, and the
 * Jsonx-derived Play format serializes the same twelve fields, using the imported implicit date
 * formats for the DateTime values.
 */
package Alerting.controllers.calcul.rseau.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{RowParser, ~}
import anorm.SqlParser.get
import fr.aquasys.utils.DateTimeFormatUtil.{datetimeFormat, datetimeFormatOpt}
import org.joda.time.DateTime
import play.api.libs.json.Format
/**
 * Every field except date and landId is an Option, so NULL in those columns becomes None instead
 * of failing the row.
 */
case class RSEauDailySQL(
                          date : DateTime,
                          landId : Int,
                          sparedWaterAmount : Option[Double],
                          parsimonyScore : Option[Double],
                          EEE : Option[Double],
                          waterStressScore: Option[Int],
                          waterStressDay : Option[DateTime],
                          previousEEE : Option[Double],
                          nextEEE : Option[Double],
                          PSE : Option[Double],
                          previousPSE : Option[Double],
                          nextPSE : Option[Double]
                        )

object RSEauDailySQL {
  implicit val format: Format[RSEauDailySQL] = Jsonx.formatCaseClass[RSEauDailySQL]
  // Columns are read by position, in the order of the case class fields
  implicit val parser: RowParser[RSEauDailySQL] = {
    // Anorm positions start at 1, so the query's select list must put date first and nextPSE
    // twelfth.
    get[DateTime](1) ~
      get[Int](2) ~
      get[Option[Double]](3) ~
      get[Option[Double]](4) ~
      get[Option[Double]](5) ~
      get[Option[Int]](6) ~
      get[Option[DateTime]](7) ~
      get[Option[Double]](8) ~
      get[Option[Double]](9) ~
      get[Option[Double]](10) ~
      get[Option[Double]](11) ~
      get[Option[Double]](12) map {
      // The ~ chain binds left to right, so eee and pse feed the EEE and PSE fields.
      case date ~ landId ~ sparedWaterAmount ~ parsimonyScore ~ eee ~ waterStressScore ~ waterStressDay ~ previousEEE ~ nextEEE ~ pse ~ previousPSE ~ nextPSE =>
        RSEauDailySQL(date, landId, sparedWaterAmount, parsimonyScore, eee, waterStressScore, waterStressDay, previousEEE, nextEEE, pse, previousPSE, nextPSE)
    }
  }
}

/*
 * Keeps one dose per day in the rseau_sg_doses table, using Anorm on the injected Play database. A
 * day is matched as the window from its start of day to DateUtil.setMaxDay of the date, with
 * strict bounds on both ends.
 */
package Alerting.controllers.calcul.rseau.dao

import javax.inject.Inject

import Alerting.controllers.calcul.rseau.domain.optirrig.inputs.SGDose
import anorm._
import fr.aquasys.utils.DateUtil
import org.joda.time.DateTime
import play.api.db.Database

class AnormSGDoseDao @Inject()(implicit database : Database) extends SGDoseDao {
  override def getDoses(): Seq[SGDose] = database.withConnection { implicit c =>
    SQL"SELECT * from rseau_sg_doses".as(SGDose.parser.*)
  }

  /**
   * LIMIT 1 stops singleOpt from failing when several rows fall on the same day.
   */
  override def getDose(date: DateTime): Option[SGDose] = database.withConnection { implicit c =>
    val start = date.withTimeAtStartOfDay().toDate
    val end = DateUtil.setMaxDay(date).toDate
    SQL"""select * from rseau_sg_doses WHERE date > $start AND date < $end LIMIT 1"""
      .as(SGDose.parser.singleOpt)

  }

  // Inserts the dose for its day, or updates the one already stored that day
  override def setDose(dose: SGDose): Int = database.withTransaction { implicit c =>
    // The lookup and the insert or update run in one transaction.
    val start = dose.date.withTimeAtStartOfDay().toDate
    val end = DateUtil.setMaxDay(dose.date).toDate
    SQL"""select * from rseau_sg_doses WHERE date > $start AND date < $end LIMIT 1"""
      .as(SGDose.parser.singleOpt) match {

      case None =>
        // Noon puts the new row strictly after the start-of-day bound, so later strict lookups
        // find it.
        val date = dose.date.withHourOfDay(12).toDate
        SQL"""INSERT INTO rseau_sg_doses (date, dose) VALUES ($date, ${dose.dose})""".executeUpdate()

      case Some(_) =>
        // This updates every row in the day window, not only the one found.
        SQL"""UPDATE rseau_sg_doses SET dose = ${dose.dose} WHERE date > $start AND date < $end""".executeUpdate()

    }
  }

  override def purgeDoses(): Int = database.withConnection { implicit c =>
    SQL"DELETE from rseau_sg_doses".executeUpdate()
  }
}

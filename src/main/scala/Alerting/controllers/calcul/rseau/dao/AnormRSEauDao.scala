/*
 * Stores and reads daily RSEau results and their strategies in the rseau_results and
 * rseau_strategies tables through Anorm. Each read first parses result rows, then runs one
 * strategy query per row for that row's land id, and pairs the two into an RSEauDaily. The dated
 * read picks the latest result date at or before the requested day and limits both tables to one
 * calendar day. Writes replace the rows for each land and day, storing dates at noon, while
 * history and purge cover whole tables.
 */
package Alerting.controllers.calcul.rseau.dao

import Alerting.controllers.calcul.rseau.domain.{RSEauDaily, RSEauDailySQL, RSEauStrategy}
import anorm.SqlParser.scalar
import anorm._
import fr.aquasys.utils.DateUtil
import javax.inject.Inject
import org.joda.time.DateTime
import play.api.db.Database

/**
  * Anorm implementation of RSEauDao
  * @param database database access
  */
class AnormRSEauDao @Inject()(implicit database: Database) extends RSEauDao {

  /**
    * @inheritdoc
    */
  override def getRSEauDaily(landIds: Seq[Int]): Seq[RSEauDaily] = database.withTransaction { implicit c =>
    // Returning early avoids building an empty IN list.
    if (landIds.isEmpty)
      Seq[RSEauDaily]()
    else {
      // The #$ interpolation splices this text into the SQL as-is rather than binding it, so
      // Seq(3, 7) becomes "(3,7)".
      val ids = "(" + landIds.mkString(",") + ")"

      val daily = SQL"SELECT * from rseau_results WHERE landid in #$ids"
        .as(RSEauDailySQL.parser.*)

      // This runs one extra query per result row, and here it returns every strategy of that land
      // whatever its date.
      daily.map(dailyResult => {
        val landId = dailyResult.landId
        new RSEauDaily(dailyResult,
          SQL"SELECT * FROM rseau_strategies WHERE landid = ${landId}"
            .as(RSEauStrategy.parser.*)
        )
      })
    }
  }

  /**
    * @inheritdoc
    */
  override def getRSEauDaily(landIds: Seq[Int], day: DateTime): Seq[RSEauDaily] = database.withTransaction { implicit c =>
    if (landIds.isEmpty)
      Seq()
    else {
      // The day keeps its minutes and seconds with the hour set to 17, and the maximum is taken
      // over every land, not only the requested ids.
      val maxDateOpt: Option[DateTime] = SQL"SELECT max(date) from rseau_results where date <= ${day.withHourOfDay(17).toDate} LIMIT 1"
        .as(scalar[DateTime].singleOpt)

      maxDateOpt match {
        case None =>
          Seq()
        case Some(maxDay) =>
          val ids = "(" + landIds.mkString(",") + ")"
          // Results are kept from the start of the found day up to the value DateUtil.setMaxDay
          // gives for it.
          val startDay = maxDay.withTimeAtStartOfDay
          val endDay = DateUtil.setMaxDay(maxDay)

          // Strategies use the earliest strategy date on or after startDay, or startDay when there
          // is none, so they may come from a later day than the results.
          val minDayStrat = SQL"SELECT min(date) from rseau_strategies where date >= ${startDay.toDate} LIMIT 1"
            .as(scalar[DateTime].singleOpt).getOrElse(startDay)
          val startDayStrat = minDayStrat.withTimeAtStartOfDay
          val endDayStrat = DateUtil.setMaxDay(minDayStrat)

          val daily = SQL"SELECT * from rseau_results WHERE landid in #$ids and date >= ${startDay.toDate} and date <= ${endDay.toDate}"
            .as(RSEauDailySQL.parser.*)

          daily.map(dailyResult => {
            val landId = dailyResult.landId
            new RSEauDaily(dailyResult,
              SQL"SELECT * FROM rseau_strategies WHERE landid = ${landId} and date >= ${startDayStrat.toDate} and date <= ${endDayStrat.toDate}"
                .as(RSEauStrategy.parser.*)
            )
          })
      }
    }
  }

  /**
    * @inheritdoc
    */
  override def setRSEauDaily(dailyResults: Seq[RSEauDaily]): Int = database.withTransaction { implicit c =>
    // For each result, the rows for the same land and day are deleted before the insert. The total
    // counts only inserted rows: one result with two strategies, each insert returning 1, gives 3.
    dailyResults.map(daily => {
      val startDay =  daily.date.withTimeAtStartOfDay
      val endDay = DateUtil.setMaxDay(daily.date)
      SQL"DELETE FROM rseau_results WHERE landid=${daily.landId} and date >= ${startDay.toDate} and date <= ${endDay.toDate}"
        .executeUpdate()

      SQL"""INSERT INTO rseau_results (date, landid, sparedWaterAmount, parsimonyScore, eee, waterStressScore, waterStressDay, previouseee, nexteee, pse, previouspse, nextpse) values (
                 ${daily.date.withHourOfDay(12).toDate},
                 ${daily.landId},
                 ${daily.sparedWaterAmount},
                 ${daily.parsimonyScore},
                 ${daily.EEE},
                 ${daily.waterStressScore},
                 ${daily.waterStressDay.map(_.withHourOfDay(12).toDate)},
                 ${daily.previousEEE},
                 ${daily.nextEEE},
                 ${daily.PSE},
                 ${daily.previousPSE},
                 ${daily.nextPSE}
               )""".executeUpdate() +
      daily.strategies.map(strat => {
        // A strategy with no date throws here, and the exception ends the transaction.
        val startDateStrat = strat.date.get.withTimeAtStartOfDay
        val endDateStrat = DateUtil.setMaxDay(strat.date.get)
        SQL"DELETE FROM rseau_strategies WHERE landid=${daily.landId} and namestrategy=${strat.name} and date >= ${startDateStrat.toDate} and date <= ${endDateStrat.toDate}"
          .executeUpdate()

        SQL"""INSERT INTO rseau_strategies (landid, namestrategy, date, dose, gain, gainnote) values (
                     ${strat.landId},
                     ${strat.name},
                     ${strat.date.map(_.withHourOfDay(12).toDate)},
                     ${strat.dose},
                     ${strat.gain},
                     ${strat.gainNote}
                   )""".executeUpdate()
      }).sum
    }).sum
  }

  /**
    * @inheritdoc
    */
  override def getHistory(): (Seq[RSEauDailySQL], Seq[RSEauStrategy]) = database.withConnection { implicit c =>
    // Both full tables are read with a plain connection rather than a transaction.
    val daily = SQL"SELECT * from rseau_results".as(RSEauDailySQL.parser.*)
    val strategies = SQL"SELECT * from rseau_strategies".as(RSEauStrategy.parser.*)

    (daily, strategies)
  }

  /**
    * @inheritdoc
    */
  override def purgeHistory(): Int = database.withConnection { implicit c =>
    // Returns the rows deleted from both tables added together.
    SQL"DELETE from rseau_results".executeUpdate() +
    SQL"DELETE from rseau_strategies".executeUpdate()
  }

}

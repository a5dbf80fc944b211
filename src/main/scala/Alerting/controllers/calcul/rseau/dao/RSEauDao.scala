/*
 * Declares the data access for daily RSEau results and their history. Guice binds it to
 * AnormRSEauDao by default through @ImplementedBy.
 */
package Alerting.controllers.calcul.rseau.dao

import Alerting.controllers.calcul.rseau.domain.{RSEauDaily, RSEauDailySQL, RSEauStrategy}
import com.google.inject.ImplementedBy
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormRSEauDao])
trait RSEauDao {
  def getRSEauDaily(landIds : Seq[Int]) : Seq[RSEauDaily]
  def getRSEauDaily(landIds : Seq[Int], day : DateTime) : Seq[RSEauDaily]
  def setRSEauDaily(dailyResults: Seq[RSEauDaily]) : Int

  def getHistory() : (Seq[RSEauDailySQL], Seq[RSEauStrategy])
  def purgeHistory() : Int
}

/*
 * Declares storage operations for SGDose records: list all, look one up by date, write one, and
 * purge them all.
 */
package Alerting.controllers.calcul.rseau.dao

import Alerting.controllers.calcul.rseau.domain.optirrig.inputs.SGDose
import com.google.inject.ImplementedBy
import org.joda.time.DateTime

/**
 * Guice injects AnormSGDoseDao unless a module binds another.
 */
@ImplementedBy(classOf[AnormSGDoseDao])
trait SGDoseDao {

  def getDoses() : Seq[SGDose]

  /**
   * Gives None when no dose matches the given date.
   */
  def getDose(date: DateTime): Option[SGDose]

  def setDose(dose : SGDose) : Int

  def purgeDoses() : Int

}

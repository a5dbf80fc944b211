/*
 * Declares the per-country vigilance lookup over department codes, with Guice defaulting to
 * AnormVigilanceDao.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.aqua6bo.AnormVigilanceDao
import model.Vigilance

@ImplementedBy(classOf[AnormVigilanceDao])
trait VigilanceDao {

  def getVigilances(country: String, departmentsCodes: Seq[String]): Seq[Vigilance]

}

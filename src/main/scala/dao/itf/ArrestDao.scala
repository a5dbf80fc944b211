/*
 * Declares the arrest lookup by department codes, which Guice binds to AnormArrestDao by default.
 */
package dao.itf

import com.google.inject.ImplementedBy
import dao.aqua6bo.AnormArrestDao
import model.Arrest

@ImplementedBy(classOf[AnormArrestDao])
trait ArrestDao {

  def getArrests(departmentsCodes: Seq[String]): Seq[Arrest]

}

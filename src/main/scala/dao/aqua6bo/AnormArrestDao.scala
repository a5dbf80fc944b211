/*
 * Collects arrests for several departments by querying the "arrest" data source once per trimmed
 * department code and concatenating the parsed results in input order.
 */
package dao.aqua6bo

import javax.inject.Inject

import dao.itf.ArrestDao
import fr.aquasys.rabbitmq.api.Producer
import model.Arrest
import util.Aqua6boUtil

class AnormArrestDao @Inject()(implicit aqua6boUtil: Aqua6boUtil)
  extends ArrestDao with Producer {

  override def getArrests(departmentsCodes: Seq[String]) : Seq[Arrest] = {
    departmentsCodes.foldLeft(Seq[Arrest]())((acc, departmentCode) => {
      val res = aqua6boUtil.getData("arrest", Map("departmentCode" -> departmentCode.trim))

      // Absent or unparsable responses are skipped silently, so empty input gives an empty Seq.
      if (res.isDefined) {
        res.get.validate(Arrest.reads).fold(
          valid = { arrests =>
            acc ++ arrests
          },
          invalid = { e => acc }
        )
      } else
        acc
    })
  }
}

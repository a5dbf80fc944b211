/*
 * Gathers vigilances for one country across several departments, querying "vigilance/new" once per
 * trimmed department code (the country is passed untrimmed) and appending each parsed batch in
 * input order.
 */
package dao.aqua6bo

import javax.inject.Inject

import dao.itf.VigilanceDao
import fr.aquasys.rabbitmq.api.Producer
import model.Vigilance
import util.Aqua6boUtil

class AnormVigilanceDao @Inject()(implicit  aqua6boUtil: Aqua6boUtil)
  extends VigilanceDao with Producer {

  override def getVigilances(country: String, departmentsCodes: Seq[String]) : Seq[Vigilance] = {

    departmentsCodes.foldLeft(Seq[Vigilance]())((acc, departmentCode) => {

      val res = aqua6boUtil.getData("vigilance/new",
        Map("country" -> country, "departmentCode" -> departmentCode.trim))

      // A response that is absent or fails Vigilance.reads is dropped without error.
      if (res.isDefined) {
        res.get.validate(Vigilance.reads).fold(
          valid = { vigilances =>
            acc ++ vigilances
          },
          invalid = { e => acc }
        )
      } else
        acc
    })

  }
}

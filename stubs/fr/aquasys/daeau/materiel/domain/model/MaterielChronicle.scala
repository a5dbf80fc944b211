// Stand-in for the maker's fr.aquasys.daeau.materiel.domain.model.MaterielChronicle: a dated value of a piece of equipment.
package fr.aquasys.daeau.materiel.domain.model

import org.joda.time.DateTime

case class MaterielChronicle(materielType: String, idMateriel: Int, chronicleType: Int, date: Option[DateTime],
                             value: Option[Double], comment: Option[String], updateLogin: Option[String])

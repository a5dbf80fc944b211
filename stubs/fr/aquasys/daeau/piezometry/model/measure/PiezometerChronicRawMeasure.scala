// Stand-in for the maker's fr.aquasys.daeau.piezometry.model.measure.PiezometerChronicRawMeasure: one row of
// chroniques_brutes; NGF is the piezometric level, value the measure (the level too for typeId -1).
package fr.aquasys.daeau.piezometry.model.measure

import org.joda.time.DateTime

case class PiezometerChronicRawMeasure(piezometerId: Int, typeId: Int, date: DateTime, value: Option[Double] = None,
                                       NGF: Option[Double] = None, qualification: Option[Int] = None,
                                       initialPoint: Option[Int] = None)

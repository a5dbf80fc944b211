// Stand-in for the maker's fr.aquasys.daeau.hydrometry.chronic.HydroChronicMeasure: one row of chroniques_hydro.
package fr.aquasys.daeau.hydrometry.chronic

import org.joda.time.DateTime

case class HydroChronicMeasure(hydroId: Int, typeId: Int, date: DateTime, value: Option[Double] = None,
                               qualification: Option[Int] = None, initialPoint: Int = 0)

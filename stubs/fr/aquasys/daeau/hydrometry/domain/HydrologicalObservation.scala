// Stand-in for the maker's fr.aquasys.daeau.hydrometry.domain.HydrologicalObservation: one row of hydro_observations.
package fr.aquasys.daeau.hydrometry.domain

import org.joda.time.DateTime

case class HydrologicalObservation(siteCode: Int, observationDate: Option[DateTime], observationCode: Option[String],
                                   observationType: Option[Int])

// Stand-in for the maker's fr.aquasys.daeau.piezometry.domain.MeasureThresholdState: a value against thresholds.
package fr.aquasys.daeau.piezometry.domain

import fr.aquasys.daeau.station.threshold.StationThreshold

case class MeasureThresholdState(value: Double, thresholdsAbove: Seq[StationThreshold], thresholdsBelow: Seq[StationThreshold],
                                 overrunThresholds: Seq[StationThreshold], notOverrunThresholds: Seq[StationThreshold])

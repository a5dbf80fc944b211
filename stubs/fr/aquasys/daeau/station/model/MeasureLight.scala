// Stand-in for the maker's fr.aquasys.daeau.station.model.MeasureLight: a date and its value.
package fr.aquasys.daeau.station.model

import org.joda.time.DateTime

case class MeasureLight(date: DateTime, value: Double)

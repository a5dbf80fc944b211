// Stand-in for the maker's fr.aquasys.daeau.station.model.MeasureDate: the date of a station's last measure.
package fr.aquasys.daeau.station.model

import org.joda.time.DateTime

case class MeasureDate(date: DateTime)

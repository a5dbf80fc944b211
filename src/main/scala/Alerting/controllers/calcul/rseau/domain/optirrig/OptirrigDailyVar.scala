/*
 * One immutable daily record pairing a Joda DateTime and a date string with Double readings.
 */
package Alerting.controllers.calcul.rseau.domain.optirrig

import org.joda.time.DateTime

/**
 * Four readings are Option, so None marks a missing value; dateString is stored on its own and
 * nothing here checks that it matches date.
 */
case class OptirrigDailyVar(
                             date: DateTime,
                             dateString: String,
                             irr: Double,
                             irrCum: Double,
                             stress_wlai: Option[Double],
                             stress_wtdm: Option[Double],
                             dr: Option[Double],
                             ratio_a: Option[Double],
                             EEE: Double,
                             PSE: Double
                           )

package Alerting.model

import anorm.RowParser
import anorm.SqlParser.get
import anorm.~
import org.joda.time.DateTime

/**
  * A station's measure: its date and value.
  */
case class Measure(date: DateTime, value: Double)

object Measure {
  // Reads "select datemesure, <value expression>": the value column is unnamed ("coalesce"), so it is read by position.
  val parser: RowParser[Measure] = (get[DateTime]("datemesure") ~ get[Double](2)).map { case date ~ value => Measure(date, value) }
}

// Stand-in for the maker's fr.aquasys.daeau.iaeau.model AquasysData types: the tables exchanged with the prediction service.
package fr.aquasys.daeau.iaeau.model

import play.api.libs.json._

/** One cell of a row: a number (dates are epoch millis), a text, or nothing. In JSON a bare number, string or null. */
case class IAVal(value: Option[Double], valueStr: Option[String]) {
  def this(value: Option[Double]) = this(value, None)
  def this(value: Double) = this(Some(value), None)
  def this(value: Long) = this(Some(value.toDouble), None)
  def this(value: Int) = this(Some(value.toDouble), None)
  def this(value: String) = this(None, Some(value))
}

object IAVal {
  def apply(value: Option[Double]): IAVal = new IAVal(value)
  def apply(value: Double): IAVal = new IAVal(value)
  def apply(value: Long): IAVal = new IAVal(value)
  def apply(value: Int): IAVal = new IAVal(value)
  def apply(value: String): IAVal = new IAVal(value)

  implicit val format: Format[IAVal] = Format(
    Reads {
      case JsNumber(n) => JsSuccess(IAVal(n.toDouble))
      case JsString(s) => JsSuccess(IAVal(s.toDoubleOption, Some(s)))
      case JsNull => JsSuccess(IAVal(None, None))
      case other => JsError(s"Unexpected IAVal $other")
    },
    Writes(v => v.value.map(JsNumber(_)).orElse(v.valueStr.map(JsString)).getOrElse(JsNull)))
}

case class AquasysDataColumn(column: Int, name: String, dataFormat: String, columnNb: Option[Int] = None)

object AquasysDataColumn {
  implicit val format: OFormat[AquasysDataColumn] = Json.format[AquasysDataColumn]
}

/** One input or output table of a chain: id of the node IO, its columns and rows, and the chain's messages. */
case class AquasysData(id: Int, ioType: Option[Int] = None, columns: Seq[AquasysDataColumn] = Nil, name: Option[String] = None,
                       description: Option[String] = None, data: Seq[Seq[IAVal]] = Nil, learningId: Option[String] = None,
                       error: Option[Seq[String]] = None, nodeId: Option[Int] = None, experimentId: Option[Int] = None) {
  def dataColumns: Seq[AquasysDataColumn] = columns
}

object AquasysData {
  implicit val format: OFormat[AquasysData] = Json.using[Json.WithDefaultValues].format[AquasysData]
}

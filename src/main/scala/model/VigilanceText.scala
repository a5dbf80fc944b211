package model

import play.api.libs.json.{Json, Reads, Writes}

/** One text of a vigilance (e.g. its advice), with its title. */
case class VigilanceText(title: Option[String], text: Option[String])

object VigilanceText {
  implicit val writes: Writes[VigilanceText] = Json.writes[VigilanceText]
  implicit val reads: Reads[VigilanceText] = Json.reads[VigilanceText]
}

/*
 * Zone converts to and from JSON objects whose keys match its field names.
 */
package model

import play.api.libs.json.{Json, Reads, Writes}

case class Zone(name: String, level: Int, restriction: String)

object Zone {
  implicit val writes: Writes[Zone] = Json.writes[Zone]
  /**
   * The read fails if name, level or restriction is missing or has the wrong type.
   */
  implicit val reads: Reads[Zone] = Json.reads[Zone]
}

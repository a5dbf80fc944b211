package util

import play.api.libs.json.{JsPath, Reads}

/** Readers of the RPC messages that carry a single field. */
object CommonReadUtil {
  /** {"code": "..."} */
  val codeReads: Reads[String] = (JsPath \ "code").read[String]
  /** {"user": "..."} */
  val userReads: Reads[String] = (JsPath \ "user").read[String]
}

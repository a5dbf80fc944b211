// Stand-in helper for the maker's fr.aquasys.utils.communication senders: writes messages to the outbox folder.
package fr.aquasys.utils.communication

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.util.UUID

import org.joda.time.DateTime

/** Each message is one file in the folder named by the env var OUTBOX_DIR (default "outbox"). */
object Outbox {
  def write(kind: String, content: String): Path = {
    val dir = Files.createDirectories(Paths.get(sys.env.getOrElse("OUTBOX_DIR", "outbox")))
    Files.write(dir.resolve(s"$kind-${new DateTime().toString("yyyyMMdd-HHmmss-SSS")}-${UUID.randomUUID()}.txt"), content.getBytes(UTF_8))
  }
}

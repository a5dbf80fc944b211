// Stand-in for the department referential read by the map situation CSV export (DEPARTMENT_URL): department codes
// and names from a data file.
package servers

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

import com.sun.net.httpserver.HttpServer
import play.api.libs.json.Json

import scala.jdk.CollectionConverters._

/**
  * dataFile: one department a line, "code;name" (UTF-8; blank lines and lines starting with '#' are skipped), e.g.
  * stubs/servers/departments.csv. A GET on any path answers [{"code":"01","name":"Ain"},...], read from the file at
  * each request.
  */
object DepartmentServer {

  def start(port: Int, dataFile: String): HttpServer = {
    JsonServer.start(port) { _ =>
      val departments = Files.readAllLines(Paths.get(dataFile), UTF_8).asScala.map(_.trim)
        .filter(line => line.nonEmpty && !line.startsWith("#")).map(_.split(";", 2))
        .map(cells => Json.obj("code" -> cells(0).trim, "name" -> cells.lift(1).map(_.trim)))
      200 -> Json.toJson(departments)
    }
  }
}

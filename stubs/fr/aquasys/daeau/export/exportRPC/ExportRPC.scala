// Stand-in for the maker's fr.aquasys.daeau.export.exportRPC.ExportRPC: writes a table as a file under the folder named by EXPORT_DIR (default "exports").
package fr.aquasys.daeau.export.exportRPC

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths}

import fr.aquasys.daeau.export.ExportedData
import javax.inject.{Inject, Singleton}

@Singleton
class ExportRPC @Inject()() {
  private val exportDir = sys.env.getOrElse("EXPORT_DIR", "exports")

  /**
   * Writes the rows to EXPORT_DIR/path and returns the file written. Only "csv" is written: UTF-8, cells
   * separated by ';', a cell holding ';', '"' or a line break is quoted with its quotes doubled.
   */
  def generateExcelOrCsvInFile(data: Seq[Seq[ExportedData]], fileType: String, path: String): Path = fileType.toLowerCase match {
    case "csv" =>
      val file = Paths.get(exportDir, path)
      Option(file.getParent).foreach(Files.createDirectories(_))
      val text = data.map(_.map(cell => csvCell(cell.value.getOrElse(""))).mkString(";")).mkString("", "\r\n", "\r\n")
      Files.write(file, text.getBytes(StandardCharsets.UTF_8))
    case other => throw new IllegalArgumentException("Unsupported export file type : " + other)
  }

  private def csvCell(value: String): String =
    if (value.exists(ch => ch == ';' || ch == '"' || ch == '\n' || ch == '\r')) "\"" + value.replace("\"", "\"\"") + "\""
    else value
}

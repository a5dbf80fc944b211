/*
 * Builds and writes a CSV export of a map situation's results for one station type, but only when
 * the situation's CSV export flag is set. It reads the situation's stats, takes the date of the
 * first stat and fetches the results for that date. It then enriches each station with its water
 * body and aquifer links, department, city and min/max level stats. Each lookup is keyed by
 * station id or code, and the header row is put in front of one row per result. Progress is logged
 * against the job execution, and a WARNING log with an early return stops the export when there
 * are no dated stats or no results.
 */
package Alerting.controllers.calcul.mapSituation

import fr.aquasys.daeau.export.ExportedData
import fr.aquasys.daeau.export.exportRPC.ExportRPC
import fr.aquasys.daeau.iaeau.constants.IndicatorConstants
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.model.mapSituation.MapSituation
import fr.aquasys.daeau.referentials.city.itf.CityDao
import fr.aquasys.daeau.referentials.city.model.CityLight
import fr.aquasys.daeau.station.mapSituation.MapSituationRPC
import fr.aquasys.daeau.station.model.StationCode
import fr.aquasys.daeau.station.rpc.{MinMaxLevelStat, ReferentialLinkName, StationLinksRPC}
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{AlgoUtil, DateUtil, JobLogUtil, MathUtil, StationTypeUtil}
import fr.aquasys.utils.WSUtil._
import javax.inject.Inject
import play.api.libs.ws.WSClient

import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

class MapSituationExport @Inject()()(implicit logUtil: LogUtil, MapSituationRPC: MapSituationRPC,
                                     StationLinksRPC: StationLinksRPC, ExportRPC: ExportRPC,
                                     JobLogUtil: JobLogUtil, CityDao: CityDao, ws: WSClient) {
  /**
   * Used only for IPS indicators; lookup is by apply, so a threshold name missing from this map
   * throws NoSuchElementException and aborts the export.
   */
  private val IPSTradMap: Map[String, String] = Map(
    "wet5y10" -> "5 - 10 ans humide",
    "wet10y" -> "> 10 ans humide",
    "wet25y5" -> "2.5 – 5 ans humide",
    "dry5y" -> "5 – 10 ans sec",
    "dry10y" -> "> 10 ans sec",
    "dry25y5" -> "2.5 – 5 ans sec",
    "dry25yWet25y" -> "2.5 ans sec à 2.5 ans humide"
  )
  /**
   * Order must match the 24 cells built per result below; adding or moving a column means changing
   * both.
   */
  private val headers = Seq(
    "Code",
    "Commune",
    "Nom",
    "Date",
    "Catégorie",
    "Classe",
    "Tendance",
    "Seuil",
    "Commentaire",
    "X",
    "Y",
    "Projection",
    "Code commune",
    "Nom de la commune",
    "Numéro de département",
    "Département",
    "Code Masse d'eau",
    "Masse d'eau",
    "Aquifère",
    "Niveau Min",
    "Date Min",
    "Niveau Max",
    "Date Max",
    "Taux de remplissage"
  )

  /**
   * A None or Some(false) export flag skips the export silently, with no log.
   */
  def manageExport(stationType: String, mapSituation: MapSituation, jobExecutionId: Long): Unit =
    if(mapSituation.exportCSV.contains(true)) {
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Exporting CSV : building data", "")
      val stats = MapSituationRPC.getMapSituationStats(mapSituation.id, stationType)
      // Only the first stat's date is used; if it is None the export stops even when later stats
      // have dates.
      if(stats.isEmpty || stats.head.date.isEmpty) {
        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Map situation has no data --> File not exported.", "")
        return
      }

      val date = stats.head.date.get
      val results = MapSituationRPC.getMapSItuationResults(mapSituation, stationType, Some(date), None)
      if(results.isEmpty) {
        JobLogUtil.log(jobExecutionId, JobState.WARNING, "Map situation has no results --> File not exported.", "")
        return
      }
      // Deduplicated so each station id is sent only once to the link and level queries.
      val ids = results.map(_.id).distinct
      val watermassLinks = AlgoUtil.makeMapId(StationLinksRPC.getWatermassLinksWithNames(ids, stationType), (x: ReferentialLinkName) => x.idStation)
      val aquiferLinks = AlgoUtil.makeMapId(StationLinksRPC.getAquiferLinksWithNames(ids, stationType), (x: ReferentialLinkName) => x.idStation)
      // Departments are keyed by code and later matched against the first two characters of a
      // result's town code.
      val departments = AlgoUtil.makeMapCode(getDepartments(), (x: StationCode) => x.code)
      // Without a typeId: the calculators' defaults, hydrometric type 4 and piezometric level -1.
      val levels = AlgoUtil.makeMapId(StationLinksRPC.getLevelsMinMaxStats(ids, stationType, mapSituation.typeId.getOrElse(if (stationType == StationTypeUtil.HYDROMETRY) 4 else -1)), (x: MinMaxLevelStat) => x.idStation)
      val cities = AlgoUtil.makeMapCode(CityDao.getAllLight, (x: CityLight) => x.code)

      // Header strings are wrapped in Some so the header row has the same Option[String] cell type
      // as data rows, then every cell becomes an ExportedData.
      val data = (headers.map(Some(_)) +: results.map {
        r => Seq(r.code,
          r.townCode.flatMap(c => cities.get(c).flatMap(x => x.name.map(n => n + " [" + c + "]"))),
          r.name,
          Some(DateUtil.getDate(r.indicatorDate)),
          if (mapSituation.indicatorType.contains(IndicatorConstants.IPS)) r.thresholdName.map(IPSTradMap(_)) else r.thresholdName,
          r.resultClass.map(_.toString),
          if (r.trendLabel.contains("up")) Some("1")
          else if (r.trendLabel.contains("right")) Some("0")
          else if (r.trendLabel.contains("down")) Some("-1")
          else None,
          r.thresholdValue.map(v => MathUtil.roundAt2(v).toString),
          r.comment.map(getComment),
          r.x.map(_.toString),
          r.y.map(_.toString),
          r.projection.map(_.toString),
          r.townCode,
          r.townCode.flatMap(c => cities.get(c).flatMap(_.name)),
          r.townCode.map(_.take(2)),
          r.townCode.flatMap(c => departments.get(c.take(2)).flatMap(_.name)),
          watermassLinks.get(r.id).flatMap(_.code_me),
          watermassLinks.get(r.id).flatMap(_.name),
          aquiferLinks.get(r.id).flatMap(_.name),
          levels.get(r.id).map(_.minValue.toString),
          levels.get(r.id).map(l => DateUtil.getDate(l.minDate)),
          levels.get(r.id).map(_.maxValue.toString),
          levels.get(r.id).map(l => DateUtil.getDate(l.maxDate)),
          levels.get(r.id).map(_.filledPercent.toString)
        )
      }).map(_.map(ExportedData(_)))
      JobLogUtil.log(jobExecutionId, JobState.INFO, "Exporting CSV : writing file", "")
      // Path is EXPORT/situation_<stationType>_<situation id>.csv, the same path logged on
      // success.
      ExportRPC.generateExcelOrCsvInFile(data, "csv", "EXPORT/situation_" + stationType + "_" + mapSituation.id + ".csv")
      JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "CSV exported : EXPORT/situation_" + stationType + "_" + mapSituation.id + ".csv", "")
    }

  /**
   * Blocks the job for up to 5 minutes; a timeout or an empty response throws and fails the whole
   * export. The URL can be overridden with the DEPARTMENT_URL environment variable.
   */
  private def getDepartments(): Seq[StationCode] =
    Await.result(simpleGet[Seq[StationCode]](sys.env.getOrElse("DEPARTMENT_URL", "https://referential.example/administration/web/map/department")), 5.minutes)
    .getOrElse(throw new Exception("Error during aquadb department fetch"))

  /**
   * Parameterised codes keep whatever follows their prefix, e.g. "ind_NotEnoughData10" gives "Pas
   * assez d'historique (10 années requises)"; replace removes every occurrence of the prefix, not
   * only the leading one.
   */
  private def getComment(c: String): String = {
    if(c.startsWith("ind_")) {
      if(c.startsWith("ind_NotEnoughData")) {
        val variable = c.replace("ind_NotEnoughData", "")
        "Pas assez d'historique (" + variable + " années requises)"
      }
      else if(c.startsWith("ind_LastMeasureBefore")) {
        val variable = c.replace("ind_LastMeasureBefore", "")
        "La dernière mesure est trop ancienne (avant J-" + variable + ")"
      }
      else if(c.startsWith("ind_NotEnoughYearsForStat")) {
        val variable = c.replace("ind_NotEnoughYearsForStat", "")
        "Pas assez d'historique pour calculer une des statistiques : " + variable
      }
      else if(c.startsWith("ind_TrendMeasureBefore")) {
        val variable = c.replace("ind_TrendMeasureBefore", "")
        "Aucune mesure pour calculer la tendance (à J-" + variable + ")"
      }
      else commentMap(c)
    }
    else ""
  }

  /**
   * Only codes starting with "ind_" and not matching one of the four parameterised prefixes are
   * looked up here, and an unlisted code throws NoSuchElementException.
   */
  private val commentMap: Map[String, String] = Map(
    "ind_NoMeasures" -> "Aucune mesure",
    "ind_NoThresholds" -> "Aucun seuil sur la station",
    "ind_NoMeasureFoundBefore" -> "Aucune mesure trouvée avant la date de calul",
    "ind_UnexpectedErrorDuringCalculation" -> "Erreur innatendue durant le calcul",
    "ind_UnableToCalculateRefValue" -> "Impossible de calculer la statistique de référence",
  )
}

/*
 * Builds the inputs for a generic perceptron forecast of a piezometer level, sends them to the
 * IAEau service and turns the returned rows into predicted measures. The model's JSON parameters
 * are parsed first. Then the method gathers the piezometer history, its weekly maximum and its
 * min, median and max envelopes around the simulation date. It adds weekly sums of rain, ETP and
 * temperature from a linked ERA5 pluviometer. Each series and each min/max normalisation pair is
 * wrapped as an AquasysData entry with a fixed node id. The results are cut at the horizon,
 * adjusted by IAEauUtils, and then either stored and logged under a job execution or returned to
 * the caller.
 */
package Alerting.controllers.calcul.perceptronGeneric

import javax.inject.Inject

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.dao.PredMeasuresDao
import fr.aquasys.daeau.iaeau.model._
import fr.aquasys.daeau.iaeau.IAEauCallUtil
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.daeau.station.links.stationlink.{StationLinkDao, StationLinkDetailed}
import fr.aquasys.daeau.station.model.DataType
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.{DateUtil, PiezometryUtils, PluviometryUtils, StationTypeUtil}
import org.joda.time.{DateTime, Days}
import play.api.libs.json.{JsError, Json}
import play.api.libs.ws.WSClient
import util.IAEauUtils

/**
 * The whole constructor list is implicit, so each injected service can also fill implicit
 * parameters of the utility calls made in the method.
 */
class PerceptronGenericModel @Inject()(implicit logUtil: LogUtil,
                                       PiezometerMeasureDao: PiezometerMeasureDao,
                                       SieauParametersDao: SieauParametersDao,
                                       hydroChronicDao: HydroChronicDao,
                                       pluvioChronicDao: PluvioChronicDao,
                                       IAEauCallUtil: IAEauCallUtil,
                                       predMeasuresDao: PredMeasuresDao,
                                       StationLinkDao: StationLinkDao,
                                       ws: WSClient,
                                       DataTypeDao: DataTypeDao) {
  /**
   * With a jobExecutionId, a validation failure is logged, the measures are stored, and the result
   * is Nil. Without one, a validation failure throws and the computed measures are returned.
   * Lookups that find nothing throw in both modes.
   */
  def calculatePerceptronGeneric(model : IAEauModel, logCode : String, jobExecutionId: Option[Long], simulationDate : DateTime) : Seq[PredMeasure] = {

    // An absent params field is parsed as an empty string. JSON that does not validate as
    // PerceptronGenericParams goes to the error branch.
    Json.parse(model.params.getOrElse("")).validate[PerceptronGenericParams].fold(
      error => jobExecutionId match {
        case Some(je) => JobLogUtil.log(je, JobState.ERROR, s"cant validate perceptron generic model parameters : ${JsError.toJson(error).toString()}", logCode); Nil
        case None => throw new Exception(s"cant validate perceptron generic model parameters : ${JsError.toJson(error).toString()}")
      },
      params => {
        // The window starts 266 days before the simulation date and moves to the Monday of that
        // week at midnight, so the weekly series begin on a whole week.
        val minDateMeasures = simulationDate.minusDays(266).withDayOfWeek(1).withTimeAtStartOfDay()
        val minDateMeasuresMillis = minDateMeasures.getMillis
        // Both bounds are also kept as millis because the series rows below hold their dates as
        // millis in the first cell.
        val maxDateMeasures = DateUtil.setMaxDay(simulationDate.plusDays(182))
        val maxDateMeasuresMillis = maxDateMeasures.getMillis

        // Names are compared lower-cased, with é turned into e and spaces trimmed, so "Température
        // " matches "temperature".
        val dtTemperature : DataType = DataTypeDao.getPluvioDataTypes.find(dt => dt.name.getOrElse("").toLowerCase.replace("é", "e").trim
          == "temperature").getOrElse(throw new Exception("No Temperature datatype found in Pluviometry module."))

        // Only links of type 2 whose linked name contains ERA5 qualify. The first match is used,
        // and its id feeds all three weather series.
        val associatedPluvio : StationLinkDetailed = StationLinkDao.get(params.piezoCode, 1L).find(link => link.stationLinkedType == 2 && link.stationLinkedName.getOrElse("")
          .contains("ERA5")).getOrElse(throw new Exception("Can't find associated pluvio."))

        val allPiezoMeasures = PiezometryUtils.getPiezoMeasures(params.piezoId, typeId = -1, displayCote = Some(1))
        // NGF.get throws on a measure without NGF, and min or max throw on an empty history. These
        // bounds cover the whole history, not just the window.
        val allPiezoValues = allPiezoMeasures.map(m => m.NGF.get)
        val (minPiezo, maxPiezo) = (allPiezoValues.min, allPiezoValues.max)

        // The raw measures are cut to the window before the weekly maximum is taken, whereas the
        // envelopes below receive the whole history plus start and end bounds.
        val piezoWeek = PiezometryUtils.calculatePiezoMeasures(-1, Some("WEEK_MAX"), allPiezoMeasures.filter(m => m.date.getMillis >= minDateMeasuresMillis &&
          m.date.getMillis <= maxDateMeasuresMillis), Some(1)).map(m => List(new IAVal(m.date.getMillis), new IAVal(m.NGF)))

        val piezoMin = PiezometryUtils.calculatePiezoMeasures(-1, Some("ENVELOPPE_MIN_SIMPLE"), allPiezoMeasures, start = Some(minDateMeasures),
          end = Some(maxDateMeasures), dataTypeCode = Some(1)).map(m => List(new IAVal(m.date.getMillis), new IAVal(m.NGF)))
        val piezoMed = PiezometryUtils.calculatePiezoMeasures(-1, Some("ENVELOPPE_MEDIAN_SIMPLE"), allPiezoMeasures, start = Some(minDateMeasures),
          end = Some(maxDateMeasures), dataTypeCode = Some(1)).map(m => List(new IAVal(m.date.getMillis), new IAVal(m.NGF)))
        val piezoMax = PiezometryUtils.calculatePiezoMeasures(-1, Some("ENVELOPPE_MAX_SIMPLE"), allPiezoMeasures, start = Some(minDateMeasures),
          end = Some(maxDateMeasures), dataTypeCode = Some(1)).map(m => List(new IAVal(m.date.getMillis), new IAVal(m.NGF)))

        // Rain is type 1. The min and max come from every weekly sum, while the series keeps only
        // the weeks whose first-cell millis fall inside the window.
        val (minRain, maxRain, rain) = {
          val weekSums = PluviometryUtils.getPluvioMeasures(associatedPluvio.stationLinkedId, typeId = 1, groupFunc = Some("SUM_WEEK"))
            .map(m => List(new IAVal(m.date.getMillis), new IAVal(m.value)))
          val values = weekSums.map(x => x(1).value.get)
          (values.min, values.max, weekSums.filter(m => m.head.value.get >= minDateMeasuresMillis && m.head.value.get <= maxDateMeasuresMillis))
        }

        // Same scheme as rain, using type 3 for ETP.
        val (minETP, maxETP, etp) = {
          val weekSums = PluviometryUtils.getPluvioMeasures(associatedPluvio.stationLinkedId, typeId = 3, groupFunc = Some("SUM_WEEK"))
            .map(m => List(new IAVal(m.date.getMillis), new IAVal(m.value)))
          val values = weekSums.map(x => x(1).value.get)
          (values.min, values.max, weekSums.filter(m => m.head.value.get >= minDateMeasuresMillis && m.head.value.get <= maxDateMeasuresMillis))
        }

        // Temperature uses the id of the datatype found above and is also grouped with SUM_WEEK,
        // like rain and ETP.
        val (minTemp, maxTemp, temperature) = {
          val weekSums = PluviometryUtils.getPluvioMeasures(associatedPluvio.stationLinkedId, typeId = dtTemperature.id.toInt, groupFunc = Some("SUM_WEEK"))
            .map(m => List(new IAVal(m.date.getMillis), new IAVal(m.value)))
          val values = weekSums.map(x => x(1).value.get)
          (values.min, values.max, weekSums.filter(m => m.head.value.get >= minDateMeasuresMillis && m.head.value.get <= maxDateMeasuresMillis))
        }

        // Yields a single row holding min then max, used as the normalisation bounds of one input.
        def toAquasysDataParams(id : Int, name : String, min : Double, max : Double) : AquasysData = {
          AquasysData(id, columns = List(AquasysDataColumn(1, "Min", "number"), AquasysDataColumn(2, "Max", "number")), name = Some(name),
            data = List(List(new IAVal(min), new IAVal(max))))
        }

        // Rows are expected as date millis then value, matching the Date and Valeur columns.
        def toAquasysData(measures : Seq[List[IAVal]], id : Int, name : String) : AquasysData = {
          AquasysData(id, columns = List(AquasysDataColumn(1, "Date", "date"), AquasysDataColumn(2, "Valeur", "number")), name = Some(name),
            data = measures)
        }

        // The ids are node numbers sent to IAEau: 16 is the scenario, 1 to 7 are the series, and
        // 51 and 55 to 57 are the normalisation bounds.
        val adList: Seq[AquasysData] = Seq(
          toAquasysData(List(List(new IAVal(params.scenario))), 16, "Param_scenar.csv"),
          toAquasysData(piezoWeek, 1, s"piezo:${params.piezoId}:-1:weekmax"),
          toAquasysData(piezoMin, 2, s"piezo:${params.piezoId}:-1:min"),
          toAquasysData(piezoMed, 3, s"piezo:${params.piezoId}:-1:med"),
          toAquasysData(piezoMax, 4, s"piezo:${params.piezoId}:-1:max"),
          toAquasysData(rain, 5, s"pluvio:${associatedPluvio.stationLinkedId}:1"),
          toAquasysData(etp, 6, s"pluvio:${associatedPluvio.stationLinkedId}:3"),
          toAquasysData(temperature, 7, s"pluvio:${associatedPluvio.stationLinkedId}:${dtTemperature.id.toInt}"),
          toAquasysDataParams(51, "Piezo week norm params", minPiezo, maxPiezo),
          toAquasysDataParams(55, "Piezo rain norm params", minRain, maxRain),
          toAquasysDataParams(56, "Piezo etp norm params", minETP, maxETP),
          toAquasysDataParams(57, "Piezo temperature norm params", minTemp, maxTemp)
        )

        // Reads the first cell of the first and last rows as millis. For the scenario and bound
        // entries that cell is a plain value, not a date, and an entry with no rows throws at
        // head.
        adList.foreach(ad => {
          val minDate = new DateTime(ad.data.head.head.value.get.toLong)
          val maxDate = new DateTime(ad.data.last.head.value.get.toLong)
          println(s"AquasyData named ${ad.name.get}, with min ${DateUtil.getDate(minDate)} and max ${DateUtil.getDate(maxDate)}")
        })

        // overrideInputNodes lists the scenario and the seven series but none of the bound
        // entries. Only output node 40 is requested.
        val input = Json.obj(
          "overrideInputNodes" -> Json.toJson(Seq(1, 2, 3, 4, 5, 6, 7, 16)),
          "outputsToTake" -> Json.toJson(Seq(40)),
          "inputs" -> Json.toJson(adList)
        )

        // The call is made for the piezometer code, and only the first result set is read below.
        val results = IAEauCallUtil.callIAEau("PMC_GENERIQUE", input, params.piezoCode, logCode, jobExecutionId)

        // Each returned row is read as date millis, value, min and max. After sorting by date,
        // rows are kept while their date at noon is before the simulation date plus params.horizon
        // days at 23:00. With horizon 7, a row on day 7 passes and the first row on day 8 ends the
        // list. The stored horizon comes from the model instead.
        val measures: Seq[PredMeasure] = results.headOption.getOrElse(
          throw new Exception("No results after IAEau call...")
        ).data.map(d => {
          val date = new DateTime(d.head.value.get.toLong)
          // effectiveHorizon counts calendar days between local dates, ignoring time of day. A model
          // without horizon or horizon mode fails here.
          new PredMeasure(params.piezoId, model.typeId, simulationDate, date, d(1).value, model.name.getOrElse("Perceptron Generic model"),
            minValue = d(2).value, maxValue = d(3).value,
            updateLogin = model.updateLogin.getOrElse("Perceptron Generic model"),
            horizon = model.horizon.getOrElse(throw new Exception("Model Perceptron Generic has no horizon...")),
            horizonMode = model.horizonMode.getOrElse(throw new Exception("Model Perceptron Generic has no horizon mode...")),
            effectiveHorizon = Days.daysBetween(simulationDate.toLocalDate, date.toLocalDate).getDays)
        }).sortBy(_.date.getMillis).takeWhile(_.date.withHourOfDay(12).getMillis <
          simulationDate.plusDays(params.horizon).withHourOfDay(23).getMillis)

        // We apply a hack on measures, depending on this model
        val hackedMeasures: Seq[PredMeasure] = IAEauUtils.applyHackOnCalculatedMeasures(measures, model)

        // With a job, the measures are written through predMeasuresDao for the model's station
        // under the piezometry type, and the count returned by setMeasures is logged. Nil is then
        // returned, so the caller receives measures only when there is no job.
        jobExecutionId match {
          case Some(je) =>
            JobLogUtil.log(je, JobState.INFO, s"${hackedMeasures.length} calculated measures received. Begin integration...", logCode)
            val imported = predMeasuresDao.setMeasures(model.idStation, Some(model.idModel), Some(model.name.getOrElse("Perceptron Generic model")), StationTypeUtil.PIEZOMETRY, hackedMeasures)
            JobLogUtil.log(je, JobState.SUCCESS, s"$imported measures successfully imported.", logCode)
            Nil
          case None =>
            hackedMeasures
        }
      })
  }
}

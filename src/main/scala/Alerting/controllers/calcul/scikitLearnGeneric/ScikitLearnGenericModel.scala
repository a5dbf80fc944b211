/*
 * Builds forecasts for a piezometric or hydrometric station. It gathers a target series and
 * several weather series from DAOs, pads each one to a common end date, and sends them to a remote
 * chain service that runs asynchronously. calculateScikitLearnGeneric picks train or run mode from
 * whether a learning is stored. It then calls callIAEauAsync, which posts the job and polls
 * through recCallIAEauForAsyncMode until results arrive, and turns the returned table into
 * PredMeasure rows, with optional confidence bands. After training with a job id it calls itself
 * again, so the same request then runs with the new learning. comblLacune fills trailing days with
 * a constant, and getECMWF_SeedsMeasures builds one ensemble row per day.
 */
package Alerting.controllers.calcul.scikitLearnGeneric

import fr.aquasys.daeau.administration.itf.SieauParametersDao
import fr.aquasys.daeau.hydrometry.chronic.HydroChronicDao
import fr.aquasys.daeau.iaeau.dao.PredMeasuresDao
import fr.aquasys.daeau.iaeau.iaeauLearning.{IAEauLearning, IAEauLearningDao}
import fr.aquasys.daeau.iaeau.model._
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.piezometry.itf.PiezometerMeasureDao
import fr.aquasys.daeau.pluviometry.itf.PluvioChronicDao
import fr.aquasys.daeau.pluviometry.model.chronic.PluvioChronicMeasure
import fr.aquasys.daeau.station.itf.DataTypeDao
import fr.aquasys.rabbitmq.util.{JobLogUtil, LogUtil}
import fr.aquasys.utils.StationTypeUtil.{HYDROMETRY, PIEZOMETRY, PLUVIOMETRY, StationType, StationTypeCode}
import fr.aquasys.utils.{DateUtil, HydrometryUtils, MathUtil, PiezometryUtils, PluviometryUtils}
import org.joda.time.DateTime
import play.api.http.Status
import play.api.libs.functional.syntax._
import play.api.libs.json.{JsError, JsObject, JsPath, Json, Reads}
import play.api.libs.ws.WSClient
import util.IAEauUtils

import javax.inject.{Inject, Singleton}
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext, Future}

@Singleton
class ScikitLearnGenericModel @Inject() (
                                   implicit logUtil:LogUtil,
                                   PiezometerMeasureDao: PiezometerMeasureDao,
                                   SieauParametersDao: SieauParametersDao,
                                   hydroChronicDao: HydroChronicDao,
                                   pluvioChronicDao: PluvioChronicDao,
                                   predMeasuresDao: PredMeasuresDao,
                                   DataTypeDao: DataTypeDao,
                                   ws:WSClient,
                                   IAEauLearningDao: IAEauLearningDao
                                 ) {

  import ScikitLearnGenericParams._

  /**
   * Base address of the chain service, read from the environment with a fallback; both the launch
   * and the polling endpoints are built from it.
   */
  val iaeauUrl:String = sys.env.getOrElse("IAEAU_URL", "https://prediction-service.example/api")

  /**
   * Used only to map the WS futures; each future is then waited on with a blocking Await.
   */
  implicit val context: ExecutionContext = ExecutionContext.global

  /**
   * If the params are invalid, it logs an error and returns Nil when a job id is given, and throws
   * otherwise. With no job id it returns the measures without storing them. With a job id it
   * stores them through predMeasuresDao and returns Nil.
   */
  def calculateScikitLearnGeneric(model: IAEauModel, logCode:String, stationCode:String, jobExecutionId: Option[Long], user:String, simulationDate:DateTime): Seq[PredMeasure] ={

    Json.parse(model.params.getOrElse("")).validate[ScikitLearnGenericParams].fold(
      error => {
        jobExecutionId match {
          case Some(je) =>
            JobLogUtil.log(je, JobState.ERROR, s"cant validate scikit Learn generic model parameters : ${JsError.toJson(error).toString()}", logCode)
            Nil
          case None => throw new Exception(s"cant validate scikit Learn generic model parameters : ${JsError.toJson(error).toString()}")
        }
      },
      params => {
        // Learning mode is chosen when no learning is stored for this station type, station and
        // model. Otherwise the stored learning's apprentissageId is passed to the chain later on.
        val learning = IAEauLearningDao.getLearning(StationTypeCode(model.stationType), model.idStation, model.idModel)
        val learningMode = {
          learning.isEmpty
        }

        val typesPluvio = DataTypeDao.getPluvioDataTypes

        // Data types are matched by lowercased name with "é" replaced by "e", so "Température"
        // matches "temperature". If either type is missing, an exception is thrown before any
        // remote call.
        val tempDt =  typesPluvio.find(dt => dt.name.getOrElse("").toLowerCase().replace("é", "e").equals("temperature")).getOrElse(throw new Exception("DT Température not found")).id
        val radDt = typesPluvio.find(dt => dt.name.getOrElse("").toLowerCase().replace("é", "e").equals("rayonnement")).getOrElse(throw new Exception("DT Rayonnement not found")).id

        // Horizon days on either side, with a default of 14; these frames only appear in the log
        // line below.
        val minFrame = -model.horizon.getOrElse(14)
        val maxFrame = model.horizon.getOrElse(14)

        // The two pluviometric stations in params are told apart by whether their code contains
        // "MF". The first one without it supplies ETP, temperature and radiation; the first one
        // with it supplies rain and the ensemble seeds.
        val era5Station = params.stations.find(station => StationType(station.typeName).equals(PLUVIOMETRY) && !station.code.contains("MF")).getOrElse(throw new Exception("ERA5 station not found in params"))
        val mfStation = params.stations.find(station => StationType(station.typeName).equals(PLUVIOMETRY) && station.code.contains("MF")).getOrElse(throw new Exception("MF station not found in params"))

        // Only PIEZOMETRY and HYDROMETRY are matched here, so any other station type raises a
        // MatchError. A station with no measures throws.
        val lastStationMeasureDate = (StationType(model.stationType) match {
          case PIEZOMETRY => PiezometerMeasureDao.getLastMeasures(Seq(model.idStation), model.typeId).headOption.map(_.date)
          case HYDROMETRY => hydroChronicDao.getLastMeasureDate(model.idStation, model.typeId)
        })
          .getOrElse(throw new Exception("No station measures found..."))
        // era5LastDate is only logged; it takes no part in computing maxDate.
        val era5LastDate = pluvioChronicDao.getLastMeasureDate(era5Station.id).getOrElse(throw new Exception("ERA5 station has no measures"))
        val mfLastDate = pluvioChronicDao.getLastMeasureDate(mfStation.id).getOrElse(throw new Exception("MF station has no measures"))

        // The earliest of the three dates, so no series is requested past the shortest one.
        // Example: simulation on day 10, last target on day 8, last MF on day 9 gives maxDate day
        // 8.
        val maxDate = List(simulationDate, lastStationMeasureDate, mfLastDate).minBy(_.getMillis)
        // A fixed lower bound for every run-mode window; it is also the fallback start when the
        // target series is empty.
        val minDate = new DateTime(2024,11,1,0,0,0,0)

        jobExecutionId match {
          case Some(je) =>
            JobLogUtil.log(je, JobState.INFO, s"Launching mode ${if(learningMode)"TRAIN" else "RUN"}", logCode)
            JobLogUtil.log(je, JobState.INFO, s"Last date station is ${DateUtil.getDate(lastStationMeasureDate)}", logCode)
            JobLogUtil.log(je, JobState.INFO, s"Last date ERA5 station is ${DateUtil.getDate(era5LastDate)}", logCode)
            JobLogUtil.log(je, JobState.INFO, s"Last date MF station is ${DateUtil.getDate(mfLastDate)}", logCode)
            JobLogUtil.log(je, JobState.INFO, s"Frames are : $minFrame -> $maxFrame, dates are ${DateUtil.getDate(minDate)} -> ${DateUtil.getDate(maxDate)}", logCode)
          case None =>
        }

        // Every input table shares these date and value columns. Each copy below replaces the
        // first field, the name and the data.
        val baseColumns = Seq(AquasysDataColumn(1, "Date", "date"), AquasysDataColumn(2, "Valeur", "number"))
        val baseAd = AquasysData(0, None, baseColumns, None, None, Nil, None, None, None, None)

        // The target is the first entry of params.stations, using its first data type; an empty
        // list throws.
        val stationToPredict = params.stations.head

        // Target values are daily maxima. In learning mode no lower bound is given, so the whole
        // history up to maxDate is fetched. For piezometry, data type -1 takes the NGF field
        // instead of value. Each row is [date millis, value].
        val valueMeasures = (StationType(stationToPredict.typeName) match {
          case PIEZOMETRY => PiezometryUtils.getPiezoMeasures(stationToPredict.id, stationToPredict.dataTypes.head, if(learningMode) None else Some(minDate), Some(maxDate), groupFunc = Some("MAX")).map(measure => {
            Seq(new IAVal(measure.date.getMillis), new IAVal(if(stationToPredict.dataTypes.head == -1) measure.NGF else measure.value))
          })
          case HYDROMETRY => HydrometryUtils.getHydroMeasures(stationToPredict.id, stationToPredict.dataTypes.head,  if(learningMode) None else Some(minDate), Some(maxDate), groupFunc = Some("MAX")).map(measure => {
            Seq(new IAVal(measure.date.getMillis), new IAVal(measure.value))
          })
        })
        // The date of the first target measure is the lower bound of every weather series in train
        // mode (minDate without target measures). This keeps the inputs on the same span as the full
        // target history.
        val minDateStation = valueMeasures.headOption.map(m => new DateTime(m.head.value.get.toLong)).getOrElse(minDate)


        jobExecutionId match {
          // An empty series only raises the log level to ERROR. The run carries on and the empty
          // table is still sent.
          case Some(je) => JobLogUtil.log(je, if(valueMeasures.isEmpty) JobState.ERROR else JobState.INFO , s"Sending ${valueMeasures.length} measures for station ${stationToPredict.typeName} ${stationToPredict.id} and typeId ${stationToPredict.dataTypes.head}", logCode)
          case None =>
        }

        // Pads the target series with its last value for each day after its last measure, up to
        // maxDate. This lets the target end on the same day as the weather inputs. An empty series is
        // not padded, here nor below.
        val valueFill = if (valueMeasures.isEmpty) Nil else comblLacune(new DateTime(valueMeasures.last.head.value.get.toLong).plusDays(1), maxDate, Nil, valueMeasures.last.last.value.get)
        // The target table goes out with its real measures followed by the padded days.
        val valueAd = baseAd.copy(1, name = Some("Valeur à prédire"), data = valueMeasures ++ valueFill)

        // Rain is summed per day from the MF station. In learning mode it starts at the first
        // target date, so it spans the same period as the target.
        val rainMeasures = PluviometryUtils.getPluvioMeasures(mfStation.id, mfStation.dataTypes.head, if(learningMode) Some(minDateStation) else Some(minDate), Some(maxDate), groupFunc = Some("SUM")).map(measure => {
          Seq(new IAVal(measure.date.getMillis), new IAVal(measure.value))
        })
        // Rain is padded with 0 instead of its last value. Example: last rain on day 5 with
        // maxDate day 8 adds rows for days 6 and 7 only, because comblLacune stops at maxDate's
        // day.
        val allRainMeasures = rainMeasures ++ (if (rainMeasures.isEmpty) Nil else comblLacune(new DateTime(rainMeasures.last.head.value.get.toLong).plusDays(1), maxDate, Nil, 0))
        val rainAd = baseAd.copy(2, name = Some("Pluie"), data = allRainMeasures)

        jobExecutionId match {
          case Some(je) => JobLogUtil.log(je, if(rainMeasures.isEmpty) JobState.ERROR else JobState.INFO , s"Sending ${rainMeasures.length} measures for station ${mfStation.typeName} ${mfStation.id} and typeId ${mfStation.dataTypes.head}", logCode)
          case None =>
        }

        // ETP is data type 3 of the ERA5 station, summed per day and padded with its last value.
        val etpMeasures = PluviometryUtils.getPluvioMeasures(era5Station.id, 3, if(learningMode) Some(minDateStation) else Some(minDate), Some(maxDate), groupFunc = Some("SUM")).map(measure => {
          Seq(new IAVal(measure.date.getMillis), new IAVal(measure.value))
        })
        val etpAd = baseAd.copy(3, name = Some("ETP"), data = etpMeasures ++ (if (etpMeasures.isEmpty) Nil else comblLacune(new DateTime(etpMeasures.last.head.value.get.toLong).plusDays(1), maxDate, Nil, etpMeasures.last.last.value.get)))

        jobExecutionId match {
          case Some(je) => JobLogUtil.log(je, if(etpMeasures.isEmpty) JobState.ERROR else JobState.INFO , s"Sending ${etpMeasures.length} measures for station ${era5Station.typeName} ${era5Station.id} and typeId 3 ETP", logCode)
          case None =>
        }

        // Temperature uses daily maxima, padded with the last value.
        val temperatureMeasures = PluviometryUtils.getPluvioMeasures(era5Station.id, tempDt , if(learningMode) Some(minDateStation) else Some(minDate), Some(maxDate), groupFunc = Some("MAX")).map(measure => {
          Seq(new IAVal(measure.date.getMillis), new IAVal(measure.value))
        })
        val temperatureAd = baseAd.copy(4, name = Some("Température"), data = temperatureMeasures ++ (if (temperatureMeasures.isEmpty) Nil else comblLacune(new DateTime(temperatureMeasures.last.head.value.get.toLong).plusDays(1), maxDate, Nil, temperatureMeasures.last.last.value.get)))

        jobExecutionId match {
          case Some(je) => JobLogUtil.log(je, if(temperatureMeasures.isEmpty) JobState.ERROR else JobState.INFO , s"Sending ${temperatureMeasures.length} measures for station ${era5Station.typeName} ${era5Station.id} and typeId $tempDt Température", logCode)
          case None =>
        }

        // Radiation uses daily maxima and is tagged 11 as its first field, not 5.
        val radiationMeasures = PluviometryUtils.getPluvioMeasures(era5Station.id, radDt , if(learningMode) Some(minDateStation) else Some(minDate), Some(maxDate), groupFunc = Some("MAX")).map(measure => {
          Seq(new IAVal(measure.date.getMillis), new IAVal(measure.value))
        })
        val radiationAd = baseAd.copy(11, name = Some("Rayonnement"), data = radiationMeasures ++ (if (radiationMeasures.isEmpty) Nil else comblLacune(new DateTime(radiationMeasures.last.head.value.get.toLong).plusDays(1), maxDate, Nil, radiationMeasures.last.last.value.get)))

        jobExecutionId match {
          case Some(je) => JobLogUtil.log(je, if(radiationMeasures.isEmpty) JobState.ERROR else JobState.INFO , s"Sending ${radiationMeasures.length} measures for station ${era5Station.typeName} ${era5Station.id} and typeId $radDt Rayonnement", logCode)
          case None =>
        }

        // In learning mode this is one empty row, so its length is 1. In run mode it holds the
        // daily ensemble rows starting the day before simulationDate.
        val predMeasuresSeeds = if(learningMode) Seq(Nil)
          else getECMWF_SeedsMeasures(mfStation.id, simulationDate)

        // One date column followed by fifty rain columns, numbered 2 to 51, one for each seed
        // index 0 to 49.
        val seedsColumns = baseColumns.head +: (0 to 49).map(i => AquasysDataColumn(i + 2, s"Rain_${i} (mm)", "number"))
        val seedsAd = baseAd.copy(10, columns = seedsColumns, name = Some("P_ECMWF.txt"), data = predMeasuresSeeds)

        jobExecutionId match {
          // Only an empty seed table in run mode is logged as an error.
          case Some(je) => JobLogUtil.log(je, if(predMeasuresSeeds.isEmpty && !learningMode) JobState.ERROR else JobState.INFO , s"Sending ${predMeasuresSeeds.length} ECMWF measures for station ${mfStation.typeName} ${mfStation.id} and typeId ${mfStation.dataTypes.head}", logCode)
          case None =>
        }

        // The six tables are sent with the input node list and the output ids 8 and -1. The chain
        // parameters set the exec mode to learn or run and the horizon, with a default of 14.
        val input = Json.obj(
          "overrideInputNodes" -> Seq(1, 2, 3, 4, 9, 10),
          "outputsToTake" -> Seq(8, -1),
          "inputs" -> Seq(valueAd, rainAd, etpAd, temperatureAd, radiationAd, seedsAd),
          "chainParameters" -> Seq(
            ChainParameter(33, "EXEC_MODE", if(learningMode) "learn" else "run", DateTime.now, user)
            , ChainParameter(33,"SCIKIT_LEARN_HORIZON", model.horizon.getOrElse(14).toString, DateTime.now, user)
          )
        )

        // The first poll waits 60 s in learning mode and 10 s in run mode. The learning id is sent
        // only when a learning is stored.
        val results = callIAEauAsync("APP_GENERIC_CHAIN", input, stationCode, logCode, jobExecutionId, user, learning.map(_.apprentissageId), Seq(
          SieauWantedAquasysData(7,-1, Some(!learningMode)),
          SieauWantedAquasysData(8,8)
        ), if(learningMode) Some(60000) else Some(10000))

        // Column 0 of "output.csv" holds the date in millis and column 1 the predicted value.
        // Later columns are read by getArea.
        val data = IAEauUtils.getAquasysDataOption(results, "output.csv").getOrElse(throw new Exception("IAEau output not found")).data

        // The template every result is copied from. A missing horizon or horizon mode throws here,
        // after the remote chain has already run.
        val predBase = PredMeasure(
          model.idStation, model.typeId, simulationDate, new DateTime(), None, model.name.getOrElse("ScikitLearn Model")
          , None, None, None, None, new DateTime(), new DateTime(), model.updateLogin.getOrElse("ScikitLearn Model"), None, None,
          model.horizon.getOrElse(throw new Exception("ScikitLearn Model has no horizon...")), model.horizonMode.getOrElse(throw new Exception("ScikitLearn Model has no horizon mode...")), 0
        )
        // In learning mode each row's simulation date is its date minus the horizon; for example,
        // a day-20 row with horizon 14 gets day 6. In run mode all rows share simulationDate.
        // Values are rounded to 3 decimals and sorted by date.
        val measures = data.map(d => {
          val date = new DateTime(d.head.value.get.toLong)
          val sim = if(learningMode) date.minusDays(model.horizon.getOrElse(14)) else simulationDate
          predBase.copy(date = date, value = Some(MathUtil.roundAt(3, d(1).value.get)),
            effectiveHorizon = IAEauUtils.getHorizon(model, sim,  date), simulationDate = sim)
          }).sortBy(_.date.getMillis)

        // Only run-mode measures pass through applyHackOnCalculatedMeasures. The gap comes from
        // the first resulting measure and defaults to 0 when there is none.
        val hacked = if(learningMode) measures else IAEauUtils.applyHackOnCalculatedMeasures(measures, model, PiezometerMeasureDao, hydroChronicDao)
        val gap = hacked.headOption.flatMap(_.gap).getOrElse(0.0)

        // Built in both modes, because getArea takes its time of day. It reads valueMeasures.last,
        // so an empty target series throws here. In run mode it is placed first, so the forecast
        // starts from the last real observation.
        val lastMeasureCalc = predBase.copy(date = new DateTime(valueMeasures.last.head.value.get.toLong), value = Some(valueMeasures.last.last.value.get), gap = Some(gap),
          effectiveHorizon = IAEauUtils.getHorizon(model, simulationDate, new DateTime(valueMeasures.last.head.value.get.toLong)))
        val allMeasures = (if(learningMode) Nil else List(lastMeasureCalc)) ++ hacked

        // Confidence interval bounds read from the given output columns, shifted by the gap
        def getArea(percent:Int, colMin:Int, colMax:Int):Seq[PredMeasure] = {
          // Each row is set to the last observation's time of day. A missing bound counts as 0
          // before the gap is subtracted; for example, a bound of 12.5 with a gap of 0.3 gives
          // 12.2.
          data.map(d => {
            val date = (new DateTime(d.head.value.get.toLong)).withTime(lastMeasureCalc.date.toLocalTime)
            predBase.copy(
              date = date,
              simulationDate = simulationDate,
              horizonClass = Some(s"Intervale de confiance $percent %"),
              value = None,
              minValue = Some(MathUtil.roundAt(3,d(colMin).value.getOrElse(0.0) - gap)),
              maxValue = Some(MathUtil.roundAt(3,d(colMax).value.getOrElse(0.0) - gap)),
              effectiveHorizon = IAEauUtils.getHorizon(model, simulationDate,  new DateTime(d.head.value.get.toLong)),
              gap = Some(gap)
            )
          }).sortBy(_.date.getMillis)
        }

        // Each area flag equal to Some(true) adds one band. The lower bound is read from the odd
        // column and the upper from the even column just before it, from (5,4) for 99 % down to
        // (17,16) for 50 %.
        val areas = if(!learningMode) {
          val area99 = if(params.area99.contains(true)) getArea(99, 5,4) else Nil
          val area95 = if(params.area95.contains(true)) getArea(95, 7,6) else Nil
          val area90 = if(params.area90.contains(true)) getArea(90, 9,8) else Nil
          val area80 = if(params.area80.contains(true)) getArea(80, 11,10) else Nil
          val area70 = if(params.area70.contains(true)) getArea(70, 13,12) else Nil
          val area60 = if(params.area60.contains(true)) getArea(60, 15,14) else Nil
          val area50 = if(params.area50.contains(true)) getArea(50, 17,16) else Nil
          area99 ++ area95 ++ area90 ++ area80 ++ area70 ++ area60 ++ area50
        } else {
          // In learning mode the output with id -1 carries the new learning id, which is stored
          // for this station and model; a missing id throws. No bands are produced in this mode.
          val newLearnAd =  IAEauUtils.getAquasysData(results, -1)
          val newLearn = IAEauLearning(model.idStation, Some(StationTypeCode(model.stationType)), Some(model.typeModel), newLearnAd.learningId
            .getOrElse(throw new Exception("Unable to get learning ID from SCIKIT_LEARN_GENERIC results")),
            new DateTime(), None, Some(user), 1, None, model.idModel)
          IAEauLearningDao.createLearning(newLearn)
          Nil
        }

        // Without a job id, only allMeasures is returned and the bands are dropped. With a job id,
        // measures and bands are stored together. After training, a second call finds the learning
        // just created and runs in run mode; its result is ignored.
        jobExecutionId match {
          case Some(je) =>
            JobLogUtil.log(je, JobState.INFO, s"${allMeasures.length} calculated measures received. Begin integration...", logCode)
            val imported = predMeasuresDao.setMeasures(model.idStation, Some(model.idModel), Some(model.name.getOrElse("ScikitLearn Model")), model.stationType, allMeasures ++ areas, Some(learningMode))
            JobLogUtil.log(je, JobState.SUCCESS, s"$imported measures successfully imported.", logCode)
            if(learningMode) {
              JobLogUtil.log(je, JobState.INFO, s"Relaunch model in launch mode.", logCode)
              calculateScikitLearnGeneric(model, logCode, stationCode, jobExecutionId, user, simulationDate)
            }
            Nil
          case None =>
            allMeasures
        }

      }
    )

  }

  /**
   * Returns Nil if lastObsDate is absent or its day ends after maxDate's day starts. Otherwise it
   * fetches minimum-horizon forecasts from the day after lastObsDate to maxDate. These are wrapped
   * as pluvio measures so calculatePluvioMeasures can sum them per day into [date, sum] rows.
   */
  def getPredMeasures(lastObsDate: Option[DateTime], maxDate: DateTime, maxDateStation: DateTime, idStation: Int, typeId: Int, stationType:String):Seq[Seq[IAVal]] = {
    if(lastObsDate.isEmpty || DateUtil.setMaxDay(lastObsDate.get).getMillis > maxDate.withTimeAtStartOfDay().getMillis){
      Nil
    } else {
      val pred = predMeasuresDao.getMeasuresWithMinHorizon(idStation, typeId, stationType, Some(if(lastObsDate.isEmpty) maxDateStation else lastObsDate.get.plusDays(1)), Some(maxDate))
      val daily = PluviometryUtils.calculatePluvioMeasures(Some("SUM"), pred.map(m => PluvioChronicMeasure(0,1,m.date,None, m.value, None, None, None, None, None, None, None, None, None, None, None, None,0)))
      daily.map(measure => {
        Seq(new IAVal(measure.date.getMillis), new IAVal(measure.value))
      })
    }
  }

  def getECMWF_SeedsMeasures(idStation:Int, simulationDate: DateTime):Seq[Seq[IAVal]] = {
    // Loads the "Données ECMWF Seeds" series of data type 1 for the station, starting one day
    // before simulationDate.
    val allMeasures = predMeasuresDao.getMeasures(idStation, 1, PLUVIOMETRY, None, None, Some(simulationDate.minusDays(1)), None, Some("Données ECMWF Seeds"))
    // Measures are grouped by calendar day. Within a day they are ordered by the number after the
    // last space of serieName, so seed 3 comes before seed 12. Each row is the group's date
    // followed by the values; rows are sorted by date and the earliest is dropped.
    allMeasures.groupBy(_.date.toString("dd/MM/YYYY")).map(seedGroupByDate => {
      val allSeeds = seedGroupByDate._2
      val sorted = allSeeds.sortBy(_.serieName.get.split(' ').last.toDouble)
      new IAVal(allSeeds.head.date.getMillis) +: sorted.map(m => new IAVal(m.value)).toList
    }).toList.sortBy(_.head.value.get).drop(1)
  }

  /**
   * Recursively adds one row per day from start up to, but not including, end's day, each keeping
   * start's time of day. It returns built unchanged when start's day is not before end's day.
   */
  def comblLacune(start:DateTime, end: DateTime, built:Seq[Seq[IAVal]], value:Double): Seq[Seq[IAVal]] = {
    if(start.withTimeAtStartOfDay().getMillis >= end.withTimeAtStartOfDay().getMillis){
      built
    } else comblLacune(start.plusDays(1), end, built :+ Seq(new IAVal(start.getMillis), new IAVal(value)),  value)
  }

  /**
   * Parses the launch response into (chainId, experimentId), which the polling call needs.
   */
  val sieauAsyncRead:Reads[(Int, Int)] = (
    (JsPath \ "chainId").read[Int] and
      (JsPath \ "experimentId").read[Int]
    )
    .tupled

  /**
   * Calling IAEau for Asynchronous Mode.
   * We call IAEau to launch the chain then it respond a chain ID and an experiment ID.
   * With these two informations, a function will recall IAEau to ask if the job is done, with the results or not.
   * @param chainCode Chain code to launch a chain on IAEau
   * @param body Chain parameters with Aquasys data and all
   * @param stationCode Station code, sent as batch code
   * @param logCode Batch/shell/job code just for log
   * @param jobExecutionId Job id just for log
   */
  def callIAEauAsync(chainCode:String, body:JsObject, stationCode: String, logCode: String, jobExecutionId:Option[Long], user:String = "sieau_job", learningId:Option[String] = None, wantedAquasysData: Seq[SieauWantedAquasysData], waitTime:Option[Int] = None) : Seq[AquasysData] = {
    // The request body merges the caller's JSON with the chain code, the station code as
    // batchCode, the user, the APPLICATION_NAME instance name and the optional learning id.
    val call: Future[(Int, Int)] = ws.url(s"$iaeauUrl/scheduler/sieauAsync/chain/$chainCode")
      .withRequestTimeout(5.minutes)
      .withMethod("POST")
      .withBody(
        body ++
          Json.obj(
            "chainCode" -> chainCode, "batchCode" -> stationCode, "sieauUser" -> user, "sieauInstance" -> sys.env.getOrElse("APPLICATION_NAME","sieau_unknown").toString, "learningId" -> learningId
          )
      )
      .withHeaders(("Authorization", "Something"))
      .execute().map {
      response =>
        // Only 200 and 206 are accepted. Any other status, or a body without both ids, throws
        // inside the future, and Await rethrows it.
        if (response.status == Status.OK ||
          response.status == Status.PARTIAL_CONTENT
        ) {
          response.json.validate[(Int, Int)](sieauAsyncRead).fold(
            error => {
              throw new Exception("Error during launch of IAEau Async call : "+error)
            },
            read => {
              read
            }
          )
        } else {
          println(s"${response.status} : ${response.statusText}")
          logUtil.error(s"${response.status} : ${response.statusText}")
          throw new Exception(s"${response.status} : ${response.statusText}")
        }
    }
    // Blocks up to five minutes for the launch, then polls until the chain is done.
    val (chainId, experimentId) = Await.result(call, 5.minutes)
    val aquasysDatas = recCallIAEauForAsyncMode(chainId, experimentId, wantedAquasysData, waitTime)
    // An empty result, or an error on the first returned table, is logged to the job if there is
    // one and then thrown.
    if(aquasysDatas.isEmpty) {
      jobExecutionId match {
        case Some(je) => JobLogUtil.log(je, JobState.ERROR, s"No data received. Error in params ?", logCode)
        case None =>
      }
      println(s"No data received. Error in params ?")
      throw new Exception("No data received. Error in params ?")
    } else if(aquasysDatas.head.error.isDefined) {
      jobExecutionId match {
        case Some(je) => JobLogUtil.log(je, JobState.ERROR, s"Error on chain execution : ${aquasysDatas.head.error.get.head}", logCode)
        case None =>
      }
      println(s"Error on chain execution : ${aquasysDatas.head.error.get.head}")
      logUtil.error(aquasysDatas.head.error.mkString("\n"))
      throw new Exception(s"Error on chain execution : ${aquasysDatas.head.error.get.head}")
    } else aquasysDatas
  }

  /**
   * Function called recursively to ask IAEau if the job is done
   * @param chainId Chain ID for Asynchronous call
   * @param experimentId Experiment ID for Asynchronous call
   */
  @scala.annotation.tailrec
  final def recCallIAEauForAsyncMode(chainId:Int, experimentId:Int, wantedData: Seq[SieauWantedAquasysData], waitTime:Option[Int] = None): Seq[AquasysData] = {
    // The caller's waitTime applies only to the first poll; later polls pass None and wait 60 s
    // each.
    Thread.sleep(waitTime.getOrElse(60000).toLong)
    val call: Future[SieauCallResult] = ws.url(s"$iaeauUrl/scheduler/sieauAsync/results")
      .withRequestTimeout(5.minutes)
      .withMethod("POST")
      .withBody(
        Json.obj(
          "chainId" -> chainId, "experimentId" -> experimentId, "wantedResults" -> Json.toJson(wantedData)
        )
      )
      .withHeaders(("Authorization", "Something"))
      .execute().map {
      response =>
        if (response.status == Status.OK ||
          response.status == Status.PARTIAL_CONTENT
        ) {
          response.json.validate[SieauCallResult].fold(
            error => {
              throw new Exception("Error during fetch of results of IAEau Async call : "+error)
            },
            read => {
              read
            }
          )
        } else {
          println(s"${response.status} : ${response.statusText}")
          logUtil.error(s"${response.status} : ${response.statusText}")
          throw new Exception(s"${response.status} : ${response.statusText}")
        }
    }
    val statusOrResult: SieauCallResult = Await.result(call, 5.minutes)

    // An error field or an ERROR status throws, and RUNNING polls again with no limit on the
    // number of polls. Any other status with empty data throws; otherwise the data is returned.
    if(statusOrResult.error.isDefined || statusOrResult.status.contains("ERROR")) {
      throw new Exception(s"Error in IAEau for chain $chainId and experiment $experimentId")
    } else if(statusOrResult.status.contains("RUNNING"))
      recCallIAEauForAsyncMode(chainId, experimentId, wantedData, None)
    else if(statusOrResult.data.getOrElse(Nil).isEmpty) {
      throw new Exception(s"No Error (but AquasysData is empty) for IAEau chain $chainId and experiment $experimentId")
    } else {
      statusOrResult.data.get
    }

  }


}

/*
 * Holds every input parameter of one irrigation simulation run, with defaults for each, and
 * converts a batch of them into a tabular AquasysData whose file name is "parametres.csv". The
 * secondary constructor fills the numeric, text and date fields through the companion's lookup
 * helpers. Each lookup tries a matching land measure first, then a SIEau setting, then a
 * hard-coded default. toAquasysData then flattens each instance into one row, in the column order
 * declared by the jsonColumns string. That column order, the constructor's argument order and the
 * row order must all stay aligned.
 */
package Alerting.controllers.calcul.rseau.domain.optirrig.inputs

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.daeau.administration.model.SieauParameters
import org.joda.time.DateTime
import fr.aquasys.utils.SettingUtil
import fr.aquasys.daeau.iaeau.model.{AquasysData, AquasysDataColumn, GenericMeasure, IAVal}
import play.api.libs.json.{Format, Json}
import  fr.aquasys.utils.DateTimeFormatUtil._

/**
 * The DateTime fields defaulting to new DateTime() take the current instant each time an instance
 * is built without them. jsem and jrecol instead default to fixed epoch-millisecond values.
 */
case class OR_Parametres(
    NomSimu: String = "Obs", climate: String = "Climat.csv", annee: Int = 2018, irrigfile: String = "irrig_file.csv",
    jdsim: DateTime = new DateTime(), jfsim: DateTime = new DateTime(),
    tetafc: Double = 0.298, tetawp: Double = 0.12, pmax: Double = 1, kru: Double = 0.75, res0: Double = 298,
    ksol: Double = 0.3, tbase: Double = 8,
    tinstal: Double = 135, temerg: Double = 100, ts1: Double = 950, ts2: Double = 1580, tmaxlai: Double = 1265,
    tmat: Double = 1950, vroot: Double = 0.016,
    kcmax: Double = 1.2, laimax: Double = 5, rue: Double = 1.35, hipot: Double = 0.5, estresslai: Double = 1.25,
    estresstdm: Double = 1.25,
    alpha1: Double = 4, alpha2: Double = 1, beta: Double = 2.5, dens: Double = 8.25, densopt: Double = 8.3,
    laiopt: Double = 3, penhi: Double = 0.12,
    humgrec: Double = 30, jsem: DateTime = new DateTime("1522188000000".toLong),
    jrecol: DateTime = new DateTime("1537912800000".toLong), mulch: Double = 0, gge: Double = 0, itest: Double = 0,
    seuilRU: Double = 70,
    dosap: Double = 0, dosem: Double = 0, jdir: DateTime = new DateTime(), jfir: DateTime = new DateTime(),
    quota: Double = 500, f1fix: Double = 0.1,
     f2varirr: Double = 0.08, f2varnrj: Double = 0.5, f3vente: Double = 0.17, obsRES: String = "",
     obsLAI: String = "", obsTDM: String = "",
     obsY: Double = 13.7, LAI0: String = "", FITRES1: String = "", FITRES2: String = "", FITRES3: String = "",
     inc_Tr: String = "per_Tr_inc.csv",
     inc_d: String = "per_d_inc.csv", inc_a: String = "per_a_inc.csv", psys_Trda: String = "per_sysCE.csv",
     ips1: Double = 180, ips2: Double = 250) {

  /**
   * itest, seuilRU and dosap get a three-level precedence: an explicit Some wins, then a land
   * measure, then a setting, then the default. For example, seuilRU = Some(55.0) yields 55 even if
   * a land measure carries "seuilRU". All other fields skip the first level.
   */
  def this(
      NomSimu: String, climate: String, annee: Int, irrigfile: String, jdsim: DateTime, jfsim: DateTime,
      parameters: Seq[SieauParameters], landParameters: Seq[GenericMeasure],
      itest: Option[Double], seuilRU: Option[Double], dosap: Option[Double]) =
    // Arguments are positional, so each one must sit in the same slot as its field in the primary
    // constructor; inserting a field there without updating this list shifts every later value
    // silently whenever neighbouring types match. Integer literal defaults such as 298 widen to
    // Double. The jsem, jrecol, jdir and jfir fallbacks here are the current time, not the primary
    // constructor's defaults.
    this(
      NomSimu,climate,annee,irrigfile, jdsim, jfsim,
      OR_Parametres.getParameter(parameters, landParameters,"tetafc", 0.298),
      OR_Parametres.getParameter(parameters, landParameters,"tetawp", 0.12),
      OR_Parametres.getParameter(parameters, landParameters,"pmax", 1),
      OR_Parametres.getParameter(parameters, landParameters,"kru", 0.75),
      OR_Parametres.getParameter(parameters, landParameters,"res0", 298),
      OR_Parametres.getParameter(parameters, landParameters,"ksol", 0.3),
      OR_Parametres.getParameter(parameters, landParameters,"tbase", 8),
      OR_Parametres.getParameter(parameters, landParameters,"tinstal", 135),
      OR_Parametres.getParameter(parameters, landParameters,"temerg", 100),
      OR_Parametres.getParameter(parameters, landParameters,"ts1", 950),
      OR_Parametres.getParameter(parameters, landParameters,"ts2", 1580),
      OR_Parametres.getParameter(parameters, landParameters,"tmaxlai", 1265),
      OR_Parametres.getParameter(parameters, landParameters,"tmat", 1950),
      OR_Parametres.getParameter(parameters, landParameters,"vroot", 0.016),
      OR_Parametres.getParameter(parameters, landParameters,"kcmax", 1.2),
      OR_Parametres.getParameter(parameters, landParameters,"laimax", 5),
      OR_Parametres.getParameter(parameters, landParameters,"rue", 1.35),
      OR_Parametres.getParameter(parameters, landParameters,"hipot", 0.5),
      OR_Parametres.getParameter(parameters, landParameters,"estresslai", 1.25),
      OR_Parametres.getParameter(parameters, landParameters,"estresstdm", 1.25),
      OR_Parametres.getParameter(parameters, landParameters,"alpha1", 4),
      OR_Parametres.getParameter(parameters, landParameters,"alpha2", 1),
      OR_Parametres.getParameter(parameters, landParameters,"beta", 2.5),
      OR_Parametres.getParameter(parameters, landParameters,"dens", 8.25),
      OR_Parametres.getParameter(parameters, landParameters,"densopt", 8.3),
      OR_Parametres.getParameter(parameters, landParameters,"laiopt", 3),
      OR_Parametres.getParameter(parameters, landParameters,"penhi", 0.12),
      OR_Parametres.getParameter(parameters, landParameters,"humgrec", 30),
      OR_Parametres.getParameterDate(parameters, landParameters,"jsem", new DateTime()),
      OR_Parametres.getParameterDate(parameters, landParameters,"jrecol", new DateTime()),
      OR_Parametres.getParameter(parameters, landParameters,"mulch", 0),
      OR_Parametres.getParameter(parameters, landParameters,"gge", 0),
      itest.getOrElse(OR_Parametres.getParameter(parameters, landParameters,"itest", 0)),
      seuilRU.getOrElse(OR_Parametres.getParameter(parameters, landParameters,"seuilRU", 70)),
      dosap.getOrElse(OR_Parametres.getParameter(parameters, landParameters,"dosap", 0)),
      OR_Parametres.getParameter(parameters, landParameters,"dosem", 0),
      OR_Parametres.getParameterDate(parameters, landParameters,"jdir", new DateTime()),
      OR_Parametres.getParameterDate(parameters, landParameters,"jfir", new DateTime()),
      OR_Parametres.getParameter(parameters, landParameters,"quota", 500),
      OR_Parametres.getParameter(parameters, landParameters,"f1fix", 0.1),
      OR_Parametres.getParameter(parameters, landParameters,"f2varirr", 0.08),
      OR_Parametres.getParameter(parameters, landParameters,"f2varnrj", 0.5),
      OR_Parametres.getParameter(parameters, landParameters,"f3vente", 0.17),
      OR_Parametres.getParameterText(parameters, landParameters,"obsRES", ""),
      OR_Parametres.getParameterText(parameters, landParameters,"obsLAI", ""),
      OR_Parametres.getParameterText(parameters, landParameters,"obsTDM", ""),
      OR_Parametres.getParameter(parameters, landParameters,"obsY", 13.7),
      OR_Parametres.getParameterText(parameters, landParameters,"LAI0", ""),
      OR_Parametres.getParameterText(parameters, landParameters,"FITRES1", ""),
      OR_Parametres.getParameterText(parameters, landParameters,"FITRES2", ""),
      OR_Parametres.getParameterText(parameters, landParameters,"FITRES3", ""),
      OR_Parametres.getParameterText(parameters, landParameters,"inc_Tr", "per_Tr_inc.csv"),
      OR_Parametres.getParameterText(parameters, landParameters,"inc_d", "per_d_inc.csv"),
      OR_Parametres.getParameterText(parameters, landParameters,"inc_a", "per_a_inc.csv"),
      OR_Parametres.getParameterText(parameters, landParameters,"psys_Trda", "per_sysCE.csv"),
      OR_Parametres.getParameter(parameters, landParameters,"ips1", 180),
      OR_Parametres.getParameter(parameters, landParameters,"ips2", 250)
    )
}

object OR_Parametres {
  /**
   * Jsonx.formatCaseClass builds the reads and writes from the primary constructor's fields. The
   * plain Json.format macro cannot do this for a case class with more than 22 fields.
   */
  implicit val format: Format[OR_Parametres] = Jsonx.formatCaseClass[OR_Parametres]

  /**
   * Resolves a numeric parameter by searching landParams first, then the setting named
   * "RSEau_parametres_" + field, e.g. "RSEau_parametres_kru", then default.
   */
  def getParameter(
      parameters: Seq[SieauParameters],
      landParams: Seq[GenericMeasure],
      field: String, default: Double): Double = {
    // find stops at the first measure whose valueStr contains field. If that measure's value is
    // None, the lookup falls through to the settings and never tries later matching measures. For
    // example, measures [("kru", None), ("kru", Some(0.6))] produce the setting or 0.75, not 0.6.
    landParams.find(_.valueStr.contains(field)).flatMap(_.value).getOrElse(
      SettingUtil.getSIEauSettingDouble(parameters, "RSEau_parametres_" + field).getOrElse(default)
    )
  }

  /**
   * Same lookup order as getParameter, but returns an Int, using the integer variant of the
   * settings reader for the fallback.
   */
  def getParameterInt(
      parameters: Seq[SieauParameters],
      landParams: Seq[GenericMeasure],
      field: String, default: Int): Int = {
    // The measure's Double is truncated toward zero by toInt, so 2.9 becomes 2 and -2.9 becomes
    // -2.
    landParams.find(_.valueStr.contains(field)).flatMap(_.value).map(_.toInt).getOrElse(
      SettingUtil.getSIEauSettingInt(parameters, "RSEau_parametres_" + field).getOrElse(default)
    )
  }

  /**
   * For text parameters, the measure's value comes from valueStr2, not value. valueStr still
   * serves as the key being matched.
   */
  def getParameterText(
      parameters: Seq[SieauParameters],
      landParams: Seq[GenericMeasure],
      field: String, default: String): String = {
    // A matching measure whose valueStr2 is None falls through to the setting and then to default.
    // An empty string in valueStr2 is a defined value and is returned as is.
    landParams.find(_.valueStr.contains(field)).flatMap(_.valueStr2).getOrElse(
      SettingUtil.getSIEauSetting(parameters, "RSEau_parametres_" + field).getOrElse(default)
    )
  }

  /**
   * Date parameters are stored on land measures as a numeric epoch-millisecond value. The settings
   * fallback is read by the date variant of the settings reader.
   */
  def getParameterDate(
     parameters: Seq[SieauParameters],
     landParams: Seq[GenericMeasure],
     field: String, default: DateTime): DateTime = {
    // toLong drops any fractional milliseconds before Joda builds the DateTime in the default time
    // zone.
    landParams.find(_.valueStr.contains(field)).flatMap(_.value).map(x => new DateTime(x.toLong)).getOrElse(
      SettingUtil.getSIEauSettingDate(parameters, "RSEau_parametres_" + field).getOrElse(default)
    )
  }


  /**
   * Column descriptors numbered 1 to 63, each with a name and a dataFormat of text, integer,
   * number or date. Dates are declared here but written as millisecond Longs by toAquasysData. The
   * position of every entry must match the IAVal order built below.
   */
  val jsonColumns = """[{"column":1,"name":"NomSimu","dataFormat":"text"},{"column":2,"name":"climate","dataFormat":"text"},{"column":3,"name":"annee","dataFormat":"integer"},{"column":4,"name":"irrigfile","dataFormat":"text"},{"column":5,"name":"jdsim","dataFormat":"date"},{"column":6,"name":"jfsim","dataFormat":"date"},{"column":7,"name":"tetafc","dataFormat":"number"},{"column":8,"name":"tetawp","dataFormat":"number"},{"column":9,"name":"pmax","dataFormat":"number"},{"column":10,"name":"kru","dataFormat":"number"},{"column":11,"name":"res0","dataFormat":"number"},{"column":12,"name":"ksol","dataFormat":"number"},{"column":13,"name":"tbase","dataFormat":"number"},{"column":14,"name":"tinstal","dataFormat":"number"},{"column":15,"name":"temerg","dataFormat":"number"},{"column":16,"name":"ts1","dataFormat":"number"},{"column":17,"name":"ts2","dataFormat":"number"},{"column":18,"name":"tmaxlai","dataFormat":"number"},{"column":19,"name":"tmat","dataFormat":"number"},{"column":20,"name":"vroot","dataFormat":"number"},{"column":21,"name":"kcmax","dataFormat":"number"},{"column":22,"name":"laimax","dataFormat":"number"},{"column":23,"name":"rue","dataFormat":"number"},{"column":24,"name":"hipot","dataFormat":"number"},{"column":25,"name":"estresslai","dataFormat":"number"},{"column":26,"name":"estresstdm","dataFormat":"number"},{"column":27,"name":"alpha1","dataFormat":"number"},{"column":28,"name":"alpha2","dataFormat":"number"},{"column":29,"name":"beta","dataFormat":"number"},{"column":30,"name":"dens","dataFormat":"number"},{"column":31,"name":"densopt","dataFormat":"number"},{"column":32,"name":"laiopt","dataFormat":"number"},{"column":33,"name":"penhi","dataFormat":"number"},{"column":34,"name":"humgrec","dataFormat":"number"},{"column":35,"name":"jsem","dataFormat":"date"},{"column":36,"name":"jrecol","dataFormat":"date"},{"column":37,"name":"mulch","dataFormat":"number"},{"column":38,"name":"gge","dataFormat":"number"},{"column":39,"name":"itest","dataFormat":"number"},{"column":40,"name":"seuilRU","dataFormat":"number"},{"column":41,"name":"dosap","dataFormat":"number"},{"column":42,"name":"dosem","dataFormat":"number"},{"column":43,"name":"jdir","dataFormat":"date"},{"column":44,"name":"jfir","dataFormat":"date"},{"column":45,"name":"quota","dataFormat":"number"},{"column":46,"name":"f1fix","dataFormat":"number"},{"column":47,"name":"f2varirr","dataFormat":"number"},{"column":48,"name":"f2varnrj","dataFormat":"number"},{"column":49,"name":"f3vente","dataFormat":"number"},{"column":50,"name":"obsRES","dataFormat":"text"},{"column":51,"name":"obsLAI","dataFormat":"text"},{"column":52,"name":"obsTDM","dataFormat":"text"},{"column":53,"name":"obsY","dataFormat":"number"},{"column":54,"name":"LAI0","dataFormat":"text"},{"column":55,"name":"FITRES1","dataFormat":"text"},{"column":56,"name":"FITRES2","dataFormat":"text"},{"column":57,"name":"FITRES3","dataFormat":"text"},{"column":58,"name":"inc_Tr","dataFormat":"text"},{"column":59,"name":"inc_d","dataFormat":"text"},{"column":60,"name":"inc_a","dataFormat":"text"},{"column":61,"name":"psys_Trda","dataFormat":"text"},{"column":62,"name":"ips1","dataFormat":"number"},{"column":63,"name":"ips2","dataFormat":"number"}]"""

  /**
   * Produces one row per input element, so an empty Seq gives the parsed columns with no rows.
   */
  def toAquasysData(data : Seq[OR_Parametres]) = {
    // The JSON is parsed and validated on every call. get throws a JsResultException if the string
    // no longer validates as Seq[AquasysDataColumn], so an edit to jsonColumns breaks every call,
    // not just one row.
    val columns = Json.parse(jsonColumns).validate[Seq[AquasysDataColumn]].get

    // Each row lists the fields in column order. The DateTime fields jdsim, jfsim, jsem, jrecol,
    // jdir and jfir become getMillis Longs, and annee stays an Int, matching its "integer" column.
    val rows = data.map(d => Seq(
      IAVal(d.NomSimu), IAVal(d.climate), IAVal(d.annee), IAVal(d.irrigfile), IAVal(d.jdsim.getMillis), IAVal(d.jfsim.getMillis),
      IAVal(d.tetafc), IAVal(d.tetawp), IAVal(d.pmax), IAVal(d.kru), IAVal(d.res0), IAVal(d.ksol), IAVal(d.tbase),
      IAVal(d.tinstal), IAVal(d.temerg), IAVal(d.ts1), IAVal(d.ts2), IAVal(d.tmaxlai), IAVal(d.tmat), IAVal(d.vroot),
      IAVal(d.kcmax), IAVal(d.laimax), IAVal(d.rue), IAVal(d.hipot), IAVal(d.estresslai), IAVal(d.estresstdm),
      IAVal(d.alpha1), IAVal(d.alpha2), IAVal(d.beta), IAVal(d.dens), IAVal(d.densopt), IAVal(d.laiopt), IAVal(d.penhi),
      IAVal(d.humgrec), IAVal(d.jsem.getMillis), IAVal(d.jrecol.getMillis), IAVal(d.mulch), IAVal(d.gge), IAVal(d.itest),
      IAVal(d.seuilRU), IAVal(d.dosap), IAVal(d.dosem), IAVal(d.jdir.getMillis), IAVal(d.jfir.getMillis), IAVal(d.quota),
      IAVal(d.f1fix), IAVal(d.f2varirr), IAVal(d.f2varnrj), IAVal(d.f3vente), IAVal(d.obsRES), IAVal(d.obsLAI),
      IAVal(d.obsTDM), IAVal(d.obsY), IAVal(d.LAI0), IAVal(d.FITRES1), IAVal(d.FITRES2), IAVal(d.FITRES3), IAVal(d.inc_Tr),
      IAVal(d.inc_d), IAVal(d.inc_a), IAVal(d.psys_Trda), IAVal(d.ips1), IAVal(d.ips2)
    ))

    // Wraps the columns and rows, attaching "parametres.csv" as the file name. The leading
    // arguments are passed as fixed literals.
    AquasysData(4, Some(1), columns, Some("parametres.csv"), data = rows)
  }
}

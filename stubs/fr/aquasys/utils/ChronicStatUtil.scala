// Stand-in for the statistics behind the maker's HydrometryUtils, PiezometryUtils and PluviometryUtils
// calculate* functions (and the DAOs' envelopes): the stat names their callers pass, computed plainly.
package fr.aquasys.utils

import org.joda.time.{DateTime, LocalDate}

private[aquasys] object ChronicStatUtil {

  type Point = (DateTime, Double)

  private val functions = Set("MAX", "MIN", "AVERAGE", "MEAN", "AVG", "SUM", "MEDIAN")
  private val periods = Set("DAY", "WEEK", "MONTH", "YEAR")
  private val dryWords = Seq("DRY", "SEC", "LOW", "BAS", "MIN")
  private val wetWords = Seq("WET", "HUM", "HIGH", "HAUT", "MAX")

  /**
    * Applies a stat to points, ascending by date. None when the stat name is unknown.
    * - `<F>`, `<P>_<F>` or `<F>_<P>` (F in MAX, MIN, AVERAGE/MEAN/AVG, SUM, MEDIAN; P in DAY (default), WEEK, MONTH,
    *   YEAR): one point per period, dated at the start of the period.
    * - `SINGLE_STAT_<F>`: one point over all points, dated at the last one.
    * - `ENVELOPPE_<F>[_SIMPLE]` and frequency stats `<K>_<n>[_...]`: per ISO week, F (or the quantile 1/n for a dry
    *   K, 1 - 1/n for a wet one, else the median) of that week's means over the years; one point per Monday in
    *   [start, end] when both are given, else per week of the last point's calendar year.
    * - `QMNA5` (points up to end): 0.2 quantile of the yearly minimum monthly means, with 5 years at least.
    * - `VCN3` (Jan 1 to end) and `VCN3_Custom_<n>` (the n days up to end): lowest mean of 3 consecutive days.
    */
  def calculate(stat: String, points: Seq[Point], start: Option[DateTime] = None, end: Option[DateTime] = None): Option[Seq[Point]] = {
    val sorted = points.sortBy(_._1.getMillis)
    val tokens = stat.toUpperCase.split("_").toSeq
    if (tokens == Seq("QMNA5")) Some(qmna5(sorted, end))
    else if (tokens.head == "VCN3" && tokens.length == 1) Some(vcn3(sorted, end, None))
    else if (tokens.take(2) == Seq("VCN3", "CUSTOM") && tokens.length == 3 && isInt(tokens(2))) Some(vcn3(sorted, end, Some(tokens(2).toInt)))
    else if (tokens.take(2) == Seq("SINGLE", "STAT") && tokens.length == 3 && functions(tokens(2)))
      Some(if (sorted.isEmpty) Nil else Seq((sorted.last._1, aggregate(tokens(2), sorted.map(_._2)))))
    else if (tokens.head == "ENVELOPPE" && tokens.length > 1 && functions(tokens(1)))
      Some(weekly(sorted, values => aggregate(tokens(1), values), start, end))
    else if (tokens.forall(t => functions(t) || periods(t)) && tokens.count(functions) == 1 && tokens.count(periods) <= 1)
      Some(group(sorted, tokens.find(periods).getOrElse("DAY"), aggregate(tokens.find(functions).get, _)))
    else if (tokens.length > 1 && isInt(tokens(1))) {
      val years = tokens(1).toInt.max(1)
      val words = tokens.head +: tokens.drop(2)
      val probability = if (words.exists(w => dryWords.exists(w.startsWith))) 1d / years
        else if (words.exists(w => wetWords.exists(w.startsWith))) 1 - 1d / years
        else 0.5
      Some(weekly(sorted, quantile(_, probability), start, end))
    } else None
  }

  private def isInt(s: String): Boolean = s.nonEmpty && s.forall(_.isDigit)

  private def aggregate(function: String, values: Seq[Double]): Double = function match {
    case "MAX" => values.max
    case "MIN" => values.min
    case "SUM" => values.sum
    case "MEDIAN" => quantile(values, 0.5)
    case _ => values.sum / values.length
  }

  private def mean(values: Seq[Double]): Double = values.sum / values.length

  /** Empirical quantile, linear between the order statistics. */
  private def quantile(values: Seq[Double], probability: Double): Double = {
    val sorted = values.sorted
    val position = (sorted.length - 1) * probability.max(0).min(1)
    val low = position.floor.toInt
    val high = position.ceil.toInt
    sorted(low) + (sorted(high) - sorted(low)) * (position - low)
  }

  private def periodStart(period: String, date: DateTime): DateTime = period match {
    case "WEEK" => date.withDayOfWeek(1).withTimeAtStartOfDay
    case "MONTH" => date.withDayOfMonth(1).withTimeAtStartOfDay
    case "YEAR" => date.withDayOfYear(1).withTimeAtStartOfDay
    case _ => date.withTimeAtStartOfDay
  }

  private def group(points: Seq[Point], period: String, f: Seq[Double] => Double): Seq[Point] =
    points.groupBy(p => periodStart(period, p._1).getMillis).toSeq.sortBy(_._1)
      .map { case (millis, ps) => (new DateTime(millis), f(ps.map(_._2))) }

  /** Week number (ISO) -> the mean of that week in each year. */
  private def weeklySamples(points: Seq[Point]): Map[Int, Seq[Double]] =
    group(group(points, "DAY", mean), "WEEK", mean).groupBy(_._1.getWeekOfWeekyear).map { case (w, ps) => w -> ps.map(_._2) }

  private def weekly(points: Seq[Point], f: Seq[Double] => Double, start: Option[DateTime], end: Option[DateTime]): Seq[Point] =
    if (points.isEmpty) Nil
    else {
      val samples = weeklySamples(points)
      val (firstMonday, last) = (start, end) match {
        case (Some(s), Some(e)) =>
          val monday = s.withDayOfWeek(1).withTimeAtStartOfDay
          (if (monday.isBefore(s)) monday.plusWeeks(1) else monday, e)
        case _ =>
          val jan1 = points.last._1.withDayOfYear(1).withTimeAtStartOfDay
          (jan1.withDayOfWeek(1), jan1.plusYears(1).minusMillis(1))
      }
      Iterator.iterate(firstMonday)(_.plusWeeks(1)).takeWhile(!_.isAfter(last))
        .flatMap(monday => samples.get(monday.getWeekOfWeekyear).map(s => (monday, f(s)))).toSeq
    }

  private def qmna5(points: Seq[Point], end: Option[DateTime]): Seq[Point] = {
    val used = end.fold(points)(e => points.filter(!_._1.isAfter(e)))
    val yearlyMinima = group(group(used, "DAY", mean), "MONTH", mean).groupBy(_._1.getYear).values.map(_.map(_._2).min).toSeq
    if (yearlyMinima.length < 5) Nil else Seq((end.getOrElse(used.last._1), quantile(yearlyMinima, 0.2)))
  }

  private def vcn3(points: Seq[Point], end: Option[DateTime], nbDays: Option[Int]): Seq[Point] =
    if (points.isEmpty) Nil
    else {
      val last = end.getOrElse(points.last._1)
      val first = nbDays.fold(last.withDayOfYear(1).withTimeAtStartOfDay)(n => last.withTimeAtStartOfDay.minusDays(n - 1))
      val daily = group(points.filter(p => !p._1.isBefore(first) && !p._1.isAfter(last)), "DAY", mean)
      val byDay: Map[LocalDate, Double] = daily.map(p => p._1.toLocalDate -> p._2).toMap
      val windows = daily.flatMap { case (date, value) =>
        val day = date.toLocalDate
        for (v1 <- byDay.get(day.minusDays(1)); v2 <- byDay.get(day.minusDays(2))) yield (date, (value + v1 + v2) / 3)
      }
      if (windows.isEmpty) Nil else Seq(windows.minBy(_._2))
    }
}

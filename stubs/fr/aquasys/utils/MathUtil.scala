// Stand-in for the maker's fr.aquasys.utils.MathUtil: rounding.
package fr.aquasys.utils

import scala.math.BigDecimal.RoundingMode

object MathUtil {
  /** Rounds half up to `precision` decimals, e.g. roundAt(1, 2.45) = 2.5; NaN and infinities are kept. */
  def roundAt(precision: Int, value: Double): Double =
    if (value.isNaN || value.isInfinity) value
    else BigDecimal(value).setScale(precision, RoundingMode.HALF_UP).toDouble

  def roundAt2(value: Double): Double = roundAt(2, value)
}

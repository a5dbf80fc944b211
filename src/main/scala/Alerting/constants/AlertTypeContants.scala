package Alerting.constants

 /**
  * Values are plain strings, not an enumeration, so the compiler cannot catch a mistyped or
  * renamed value.
  */
 object AlertTypeContants {
   // --------------------- //
   //    List of all alert types
   // --------------------- //
   val ALERT_EMAIL = "alertEmail"
   val ALERT_SMS = "alertSms"
   val ALERT_FACEBOOK = "alertFacebook"

   // --------------------- //
   //    List of all tests for alerts
   // --------------------- //
   val TEST_THRESHOLD_OVERFLOW = "testThresholdOverflow"
   val TEST_DATA_MISSING = "testDataMissing"

   // --------------------- //
   //    List of all alert states
   // --------------------- //
   val ALERT = "ALERT"
   val NO_ALERT = "NO_ALERT"
   val NOTHING = "NOTHING"
 }

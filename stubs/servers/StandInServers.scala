// Starts every stand-in server of stubs/servers on loopback, on the ports the settings point at by default.
package servers

object StandInServers {

  /** args: [aqua6bo data file] [prediction chains file] [departments file], each with its sample as default. */
  def main(args: Array[String]): Unit = {
    Aqua6boServer.start(9101, args.lift(0).getOrElse("stubs/servers/aqua6bo-data.json"))
    PredictionServer.start(9102, args.lift(1).getOrElse("stubs/servers/prediction-chains.json"))
    IpsServer.start(9103)
    DepartmentServer.start(9104, args.lift(2).getOrElse("stubs/servers/departments.csv"))
    println("Stand-in servers on 127.0.0.1: referential 9101, prediction 9102, IPS 9103, departments 9104")
    Thread.currentThread.join()
  }
}

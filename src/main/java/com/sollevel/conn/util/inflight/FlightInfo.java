/*
 * Holds airline and flight details together with the authentication method from AuthInfo, all as
 * strings fixed at construction. There are only getters and no setters, so an instance cannot
 * change once built.
 */
package com.sollevel.conn.util.inflight;

public class FlightInfo extends AuthInfo {
    private String abpVersion;
    private String airlineCode;
    private String airlineCodeIata;
    private String airlineName;
    private String flightNumber;
    private String serviceStatus;
    private String tailNumber;

    /**
     * Package-private, so only code in this package can create instances; the parameters come in a
     * different order than the fields are declared, so callers must follow the parameter list.
     */
    FlightInfo(String authenticationMethod, String airlineName, String airlineCode, String airlineCodeIata,
               String tailNumber, String abpVersion, String flightNumber, String serviceStatus) {
        super(authenticationMethod);
        this.airlineName = airlineName;
        this.airlineCode = airlineCode;
        this.airlineCodeIata = airlineCodeIata;
        this.tailNumber = tailNumber;
        this.abpVersion = abpVersion;
        this.flightNumber = flightNumber;
        this.serviceStatus = serviceStatus;
    }
    public String getAbpVersion() {
        return abpVersion;
    }

    public String getAirlineCode() {
        return airlineCode;
    }

    public String getAirlineCodeIata() {
        return airlineCodeIata;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public String getTailNumber() {
        return tailNumber;
    }
}

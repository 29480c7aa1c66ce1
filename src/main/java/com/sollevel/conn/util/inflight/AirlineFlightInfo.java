/*
 * Immutable holder for seven flight fields: arrival and origin IATA codes, departure time, flight
 * GUID, flight number, nose number and a synthetic flag, plus the base string passed to AuthInfo.
 * The constructor is private, so the nested Builder is the only way to create one. A caller builds
 * the Builder with the base string, chains setters that each return the same Builder, and then
 * calls build, which copies the values held at that moment. The built object has no setters, so
 * its fields keep the values they were built with.
 */
package com.sollevel.conn.util.inflight;

public class AirlineFlightInfo extends AuthInfo {

    private String arrivalIATA;
    private String departureTime;
    private String flightGUID;
    private String flightNumber;
    private String noseNumber;
    private String originIATA;
    private boolean synthetic;

    /**
     * The parameter order is not the field assignment order, and Builder.build passes its values
     * by position, so any change to this parameter list must be matched there.
     */
    private AirlineFlightInfo(String baseInfo, String arrivalIATA, String departureTime, String flightGUID,
                              String flightNumber, String noseNumber, String originIATA, boolean synthetic) {

        super(baseInfo);
        this.flightGUID = flightGUID;
        this.flightNumber = flightNumber;
        this.noseNumber = noseNumber;
        this.originIATA = originIATA;
        this.arrivalIATA = arrivalIATA;
        this.departureTime = departureTime;
        this.synthetic = synthetic;
    }

    @Override
    public String toString() {
        // String fields are quoted even when null, so a missing arrival code prints as
        // ArrivalIATA="null", while synthetic prints unquoted as true or false.
        return "UnitedFlightInfo{" +
                "ArrivalIATA=\"" + arrivalIATA + '\"' +
                ", DepartureTime=\"" + departureTime + '\"' +
                ", FlightGUID=\"" + flightGUID + '\"' +
                ", FlightNumber=\"" + flightNumber + '\"' +
                ", NoseNumber=\"" + noseNumber + '\"' +
                ", OriginIATA=\"" + originIATA + '\"' +
                ", Synthetic=" + synthetic +
                '}';
    }

    public String getArrivalIATA() {
        return arrivalIATA;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public String getFlightGUID() {
        return flightGUID;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public String getNoseNumber() {
        return noseNumber;
    }

    public String getOriginIATA() {
        return originIATA;
    }

    public boolean isSynthetic() {
        return synthetic;
    }

    /**
     * A Builder type class. This is used to construct AirlineFlightInfo objects.
     */
    static class Builder {

        /**
         * This is the only value fixed when the Builder is created; any field whose setter is
         * never called builds as null, and synthetic builds as false.
         */
        private final String baseInfo;
        private String arrivalIATA;
        private String departureTime;
        private String flightGUID;
        private String flightNumber;
        private String noseNumber;
        private String originIATA;
        private boolean synthetic;

        Builder(String baseInfo) {
            this.baseInfo = baseInfo;
        }

        /**
         * Can be called more than once, and each call returns a new object; later setter calls do
         * not change objects that were already built.
         */
        AirlineFlightInfo build() {
            return new AirlineFlightInfo(baseInfo, arrivalIATA, departureTime, flightGUID, flightNumber, noseNumber,
                    originIATA, synthetic);
        }

        Builder setNoseNumber(String noseNumber) {
            this.noseNumber = noseNumber;
            return this;
        }

        Builder setOriginIATA(String originIATA) {
            this.originIATA = originIATA;
            return this;
        }

        Builder setArrivalIATA(String arrivalIATA) {
            this.arrivalIATA = arrivalIATA;
            return this;
        }

        Builder setDepartureTime(String departureTime) {
            this.departureTime = departureTime;
            return this;
        }

        Builder setFlightGUID(String flightGUID) {
            this.flightGUID = flightGUID;
            return this;
        }

        Builder setFlightNumber(String flightNumber) {
            this.flightNumber = flightNumber;
            return this;
        }

        Builder setSynthetic(boolean synthetic) {
            this.synthetic = synthetic;
            return this;
        }
    }
}

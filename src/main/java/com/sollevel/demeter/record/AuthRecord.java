/*
 * Gathers the authentication stage of a connection. The association and reachability check are
 * nested objects, and the login attempts are an array. The result codes, flight info and user
 * action sit alongside them. Each setter writes one key, so a second call to the same setter
 * overwrites the first value.
 */
package com.sollevel.demeter.record;

import java.util.List;

import org.json.JSONObject;

/**
 * The authentication of a connection: association, reachability check and login attempts.
 */
public class AuthRecord extends JsonRecord {

    AuthRecord(JSONObject json) {
        super(json);
    }

    public static class Builder extends JsonRecord.Builder {

        public Builder addStartTimeStamp(long value) {
            put("startTimeStamp", value);
            return this;
        }

        public Builder addEndTimeStamp(long value) {
            put("endTimeStamp", value);
            return this;
        }

        public Builder addAssociationRecord(AssociationRecord value) {
            put("associationRecord", value);
            return this;
        }

        public Builder addAmIOnRecord(AmIOnRecord value) {
            put("amIOnRecord", value);
            return this;
        }

        /**
         * The attempts are stored in list order. An empty list gives an empty array instead of
         * leaving the key out.
         */
        public Builder addAuthAttemptsRecord(List<AuthAttemptRecord> value) {
            put("authAttemptsRecord", value);
            return this;
        }

        public Builder addResult(int value) {
            put("result", value);
            return this;
        }

        public Builder addFlightInfoRecord(FlightInfoRecord value) {
            put("flightInfoRecord", value);
            return this;
        }

        public Builder addSQMStatusCode(int value) {
            put("sqmStatusCode", value);
            return this;
        }

        public Builder addInheritSource(int value) {
            put("inheritSource", value);
            return this;
        }

        /**
         * Booleans are stored as JSON true or false, so once this is called the key is present
         * even when the value is false.
         */
        public Builder addUserCaptivePortalAction(boolean value) {
            put("userCaptivePortalAction", value);
            return this;
        }

        @Override
        public AuthRecord build() {
            return new AuthRecord(copy());
        }
    }
}

/*
 * Authentication method constants, where X8021 overrides toString to print as 8021x, plus a helper
 * naming the premium methods.
 */
package app.connect.model;

import java.util.Arrays;
import java.util.List;

public enum AuthMethod {

    Unknown,
    Other,
    FHIS,
    FHIS2,
    GIS,
    DS,
    FLT2,
    GC,
    CG,
    PRP1,
    CUSTOM,
    X8021 {
        @Override
        public String toString() {
            return "8021x";
        }
    },
    FLT1,
    FLT3;

    /**
     * Six of the fourteen constants count as premium; each call returns a new fixed-size list, so
     * add or remove throws UnsupportedOperationException.
     */
    public static List<AuthMethod> getPremiumAuthMethods(){
        return Arrays.asList(GIS, GC, CG, FLT1, FLT2, FLT3);

    }

}

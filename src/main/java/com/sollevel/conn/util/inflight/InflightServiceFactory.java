package com.sollevel.conn.util.inflight;

import android.content.Context;

import app.connect.model.AuthMethod;
import app.passpoint.policy.ProviderConfig;

public final class InflightServiceFactory {

    /**
     * Create an instance of {@link InflightService2} instance.
     * @param inflightProviderId Is the {@link AuthMethod} type.
     * @param providerConfig Is the {@link ProviderConfig} object.
     * @param context is the application context.
     * @return A valid {@link InflightService2} instance, or null.
     */
    public static InflightService2 createInflightServiceInstance(AuthMethod inflightProviderId, ProviderConfig providerConfig, Context context) {
        if ( inflightProviderId != null && providerConfig != null ) {
            switch (inflightProviderId) {
                case FLT1:
                    return new UnitedInflightService(providerConfig, context);
                case FLT2:
                case GC:
                    return new ArchInflightService(providerConfig, context);
                case FLT3:
                    return new InflightService(providerConfig, context);
            }
        }
        return null;
    }
}

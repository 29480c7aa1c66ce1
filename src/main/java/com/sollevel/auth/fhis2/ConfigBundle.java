package com.sollevel.auth.fhis2;

import com.sollevel.auth.AuthResult;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents a set of FHIS2 configurations.
 */
public final class ConfigBundle extends AuthResult
{
    /**
     * Label of this bundle.
     */
    public final String label;

    /**
     * FHISConfig items of this bundle
     */
    public final List<FHISConfig> configs = new LinkedList<>();

    /**
     * Whether this bundle is completed
     */
    public boolean completed = false;

    /**
     * The label is fixed at creation, and configs starts empty for the caller to fill; completed
     * starts false.
     */
    public ConfigBundle(String label)
    {
        this.label = label;
    }
}

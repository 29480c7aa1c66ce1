package com.fendaTro.OpenMobile;

/**
 * This interface defines any object that can be initialized.
 * (Though, in general, constructors are the intended way to initialize an object.)
 *
 * An implementing class may initialize an object by
 * 1. Gathering vital initialization parameters from arbitrary user actions/events
 * 2. When all parameters gathered and set, perform any time-consuming validation
 * 3. When validation complete, invoke the initialize() method to construct the object.
 */
public interface Initializable
{
    /**
     * Called once all required parameters are gathered and validated, as a separate step from
     * construction.
     */
    public void initialize();
}

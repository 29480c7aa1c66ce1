package com.sollevel.auth.fhis.state;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.util.Logger;
import app.util.TextUtil;
import app.util.TimeUtil;
import app.util.WebProbeInfo;

import com.sollevel.auth.fhis.FHISAuthenticator;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared base for FHIS states; the owning state machine must be an FHISAuthenticator.
 */
public abstract class FhisBaseState extends State
{
	FHISAuthenticator fhisSession;

	public FhisBaseState(String stateName, StateMachine stateMachine)
	{
		super(stateName, stateMachine);
		// Throws ClassCastException if the state machine is any other type.
		fhisSession = (FHISAuthenticator) stateMachine;
	}

	/**
	 * Record Authentication result in fhis accumulator
	 * @param sqmCode sqm code
	 * @param connectionStatus status of connection, 0 for fail
	 */
	protected void addAuthenticationResult(int sqmCode, String connectionStatus)
	{
		accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(sqmCode)));
		Logger.info(ownerName, "SQM_CODE: ", sqmCode);
		accumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connectionStatus));
		accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
        accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
		accumulator.addLeafAccumulator(new LeafAccumulator("sqmFhisErrorCode", Integer.toString(sqmCode)));
		// The same result is also written to the main accumulator, so both carry the end time and
		// status.
		addAuthenticationResultInMainAccumulator(sqmCode, connectionStatus);

	}

	/**
	 * Record authentication results into main accumulator
	 * @param sqmCode sqm code
	 * @param connectionStatus status of connection, 0 for fail
	 */
	protected void addAuthenticationResultInMainAccumulator(int sqmCode, String connectionStatus)
	{
		AccumulatorGroup mainAccumulator = getMainAccumulator();
		mainAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatusCode", String.valueOf(sqmCode)));
		Logger.info(ownerName, "SQM_CODE: ", sqmCode);
		mainAccumulator.addLeafAccumulator(new LeafAccumulator("connectionStatus", connectionStatus));
		mainAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
		mainAccumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis", Long.toString(System.currentTimeMillis())));
	}

	/**
	 * add errorcode into corresponding accumulator
	 *
	 * @param errorCode
	 *            error code
	 * @param message
	 *            a error message
	 */
	protected void addErrorTrace(String errorCode, String message)
	{
		AccumulatorGroup errorTraceAccumulator = new AccumulatorGroup(
				"ErrorTrace");
		errorTraceAccumulator.addLeafAccumulator(new LeafAccumulator("Code",
				errorCode));
		errorTraceAccumulator.addLeafAccumulator(new LeafAccumulator("Detail",
				message));

		accumulator.addAccumulator(errorTraceAccumulator);

	}

	/**
	 * Check expected string against response string
	 * @param responseString URL response string
	 * @param expectedString expected string
	 * @return true, if there is a match; false, otherwise
	 */
	protected boolean foundRegexMatch(String responseString, String expectedString)
	{
		// Returns false on a null or empty pattern or response, so nothing is compiled.
		if (TextUtil.isNullOrEmpty(expectedString)
				|| TextUtil.isNullOrEmpty(responseString))
		{
			return false;
		}

		// expectedString is taken as a regex; invalid syntax throws PatternSyntaxException.
		Pattern p = Pattern.compile(expectedString);
		Matcher m = p.matcher(responseString);
		// find() matches anywhere in the response, not just the whole string.
		return m.find();
	}

	public final ArrayList<WebProbeInfo> getAmIOnList()
	{
		return fhisSession.getAmIOnList();
	}

	public final AccumulatorGroup getFhisAccumulator()
	{
		return fhisSession.getFhisAccumulator();
	}

	public final String getLookUpUrl()
	{
		return fhisSession.getLookUpUrl();
	}

	public final AccumulatorGroup getMainAccumulator()
	{
		return fhisSession.getMainAccumulator();
	}
}

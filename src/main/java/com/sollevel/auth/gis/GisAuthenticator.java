/*
 * Drives GIS login and logoff as a state machine: login posts a LookupEvt and logoff posts a
 * LogoffEvt, the inherited machine moves between states by the transition table, and onEvent
 * routes each event to a handler. The handlers report outcomes by broadcasting an
 * OMAuthenticatorEvent through EventCenter. Credentials, the retry flag, TLS protocols and the
 * diagnostic accumulator come in through setters, and every state is built with this instance so
 * it can reach them. These values should be set before login. The logoff URL captured on success
 * is read back through getLogOffURL.
 */
package com.sollevel.auth.gis;

import android.content.Context;

import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events2.EventCenter;
import app.profile.ConfigManager;
import app.util.TextUtil;
import app.util.WebProbeInfo;

import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.auth.gis.events.AuthFailureEvt;
import com.sollevel.auth.gis.events.AuthSuccessEvt;
import com.sollevel.auth.gis.events.AuthenticateEvt;
import com.sollevel.auth.gis.events.ExitEvt;
import com.sollevel.auth.gis.events.LogoffDoneEvt;
import com.sollevel.auth.gis.events.LogoffEvt;
import com.sollevel.auth.gis.events.LookupEvt;
import com.sollevel.auth.gis.events.LookupFailedEvt;
import com.sollevel.auth.gis.payload.GisAuthenticatePayload;
import com.sollevel.auth.gis.state.AuthenticateState;
import com.sollevel.auth.gis.state.DoneAuthenticatingState;
import com.sollevel.auth.gis.state.FinalState;
import com.sollevel.auth.gis.state.InitialState;
import com.sollevel.auth.gis.state.LoggingOutState;
import com.sollevel.auth.gis.state.LookupState;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.ExitState;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.List;

public class GisAuthenticator extends StateMachine implements GisAuthenticatorApi
{
	//	User credentials
	protected String userName;
	protected String password;
	/**
	 * Copied into each GisAuthenticatePayload by handleAuthenticate, together with the
	 * credentials.
	 */
	private boolean authRetryEnabled;
	protected boolean saveCreds;
	/**
	 * Passed to every LookupEvt and LogoffEvt built by login and logoff, and null until
	 * setTLSProtocols is called.
	 */
	private String[] tlsProtocols;
	/**
	 * Filled from the AuthSuccessEvt in handleAuthSuccess and returned by getLogOffURL, so it is
	 * null before the first success.
	 */
	protected String logOffUrl;
	protected String sessionId; // not yet used
	/**
	 * Set by setAccumulator. handleAuthenticate adds to it, and login and logoff attach it to
	 * their events, so it must be set before login.
	 */
	protected AccumulatorGroup accumulator;
	private boolean allowedInSecureLogin;
	private AccumulatorGroup connectionFlowAccumulator;

	/**
	 * Built by createStates and used as the endpoints in initializeTransitionTable, so they must
	 * exist before the table is filled.
	 */
	protected InitialState initialState;
	protected LookupState lookupState;
	protected AuthenticateState authenticatingState;
	protected DoneAuthenticatingState connectedState;
	protected FinalState finalState;
	protected LoggingOutState logoffState;
	protected ExitState exitState;

    public GisAuthenticator(Context context)
	{
        // Uses the same name for the state machine and its owner.
        this(context, "GISAuthenticator", "GISAuthenticator");
    }

    protected GisAuthenticator(Context context, String smName, String smOwnerName)
	{
        super(context, smName, smOwnerName);
    }

	/**
	 * Records the login URL, trimmed and with null read as empty, as an AuthLoginURLTrace entry.
	 * It then copies the credentials, the save flag and the retry flag into the payload so the
	 * authenticating state can use them. If the payload is not a GisAuthenticatePayload, it logs
	 * the problem and returns false.
	 */
	private boolean handleAuthenticate(AuthenticateEvt e)
	{
		if (e.getPayload() instanceof GisAuthenticatePayload)
		{
			GisAuthenticatePayload p = (GisAuthenticatePayload)e.getPayload();
			String loginURL = TextUtil.null2Empty(p.getLoginURL()).trim();
			AccumulatorGroup loginUrlTrace = new AccumulatorGroup("AuthLoginURLTrace");
			loginUrlTrace.addLeafAccumulator(new LeafAccumulator("URL", loginURL));
			accumulator.addAccumulator(loginUrlTrace);

			// populate the payload with authentication information
			p.setUserCreds(userName, password, saveCreds);
			p.setAuthRetry(authRetryEnabled);
		}
		else
		{
			ConnectionLog.error("GISAuthenticator", "invalid payload object received");
			return false;
		}
		return true;
	}

	private boolean handleAuthFailure(AuthFailureEvt e)
	{
		// Reports the failure code to listeners along with the post-auth AmIOn flag and the
		// current credentials.
		GisAuthNotification notification = new GisAuthNotification(e.getErrorCode());
		notification.setPerformPostAuthAmIOn(e.isPerformPostAuthAmIOn());
        notification.setCreds(userName, password);
		notifyConnectionManager(notification);
		return true;
	}

	private boolean onLookup()
	{
		return true;
	}

	private boolean handleAuthSuccess(AuthSuccessEvt e)
	{
		// Kept so that a later logoff can ask for it through getLogOffURL.
		this.logOffUrl = e.getLogoffURL();
		GisAuthNotification notification = new GisAuthNotification(e.getResponseCode());
		notification.setRedirectionUrl(e.getRedirectionURL());
		notifyConnectionManager(notification);
		return true;
	}

	private boolean handleLogoff(LogoffEvt e)
	{
		return true;
	}

	private boolean onLogoffDone()
	{
		ConnectionLog.logDiagInfoEx("GISAuthenticator", "LogOff Success");
		ConnectionLog.logDiagInfoEx("GISAuthenticator", "***************************** LOGOFF END " +
				"*****************************\n");
		notifyConnectionManager(new GisAuthNotification(150));
		return true;
	}

	private boolean handleLookupFailed(LookupFailedEvt e)
	{
		notifyConnectionManager(new GisAuthNotification(e.getErrorCode()));
		return true;
	}

	@Override
	protected void createStates()
	{
		initialState = new InitialState(this);
		lookupState = new LookupState(this);
		authenticatingState = new AuthenticateState(this);
		connectedState = new DoneAuthenticatingState(this);
		logoffState = new LoggingOutState(this);
		finalState = new FinalState(this);
		exitState = new ExitState(this);
	}

	@Override
	public com.sollevel.statemachine.State getFinalState()
	{
		return finalState;
	}

	@Override
	public com.sollevel.statemachine.State getInitialState()
	{
		return initialState;
	}

	@Override
	public String getLogOffURL()
	{
		return logOffUrl;
	}

	@Override
	public String getOwnerName()
	{
		// Always returns the fixed name, even when the protected constructor was given another
		// owner name.
		return "GISAuthenticator";
	}

	public String[] getTLSProtocols()
	{
		return tlsProtocols;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void initializeTransitionTable()
	{
		// Each row maps an event class and a source state to a target state. AuthSuccessEvt
		// reaches connectedState either straight from lookupState or after authenticatingState.
		// Lookup failure, auth failure and logoff completion all return to initialState.
		addTransition(LookupEvt.class, initialState, lookupState);
		addTransition(LookupFailedEvt.class, lookupState, initialState);
		addTransition(AuthenticateEvt.class, lookupState, authenticatingState);
		addTransition(AuthSuccessEvt.class, lookupState, connectedState);
		addTransition(AuthSuccessEvt.class, authenticatingState, connectedState);
		addTransition(AuthFailureEvt.class, authenticatingState, initialState);
		addTransition(LogoffEvt.class, connectedState, logoffState);
		addTransition(LogoffDoneEvt.class, logoffState, initialState);
		addTransition(ExitEvt.class, exitState, finalState);
		addTransition(LogoffEvt.class, exitState, logoffState);
		// Default timeout for the authenticating state, which setAuthTimeout can only raise.
		setStateTimeout(authenticatingState, 50);
	}

	@Override
	public void initialize()
	{
		// Starts the inherited state machine, and uninitialize shuts it down.
		super.start();
	}

	public boolean isAllowedInSecureLogin() { return allowedInSecureLogin; }

	@Override
	public void login(AuthResult result)
	{
		ConnectionLog.logDiagInfoEx("GISAuthenticator", "******** LOGIN ********");
		StateMachineEvent stateMachineEvent;
		// A GisLoginRequest supplies the probe response and the config. Any other or null result
		// falls back to the first AmIOn probe from ConfigManager, so that list must not be empty
		// or get(0) throws.
		if (result != null && result instanceof GisLoginRequest)
		{
			GisLoginRequest r = (GisLoginRequest)result;
			stateMachineEvent = new LookupEvt(r.getResponse(), r.getConfigResponse(), this.tlsProtocols, allowedInSecureLogin);
		}
		else
		{
			List<WebProbeInfo> probeInfos = ConfigManager.getInstance(appContext).getAmIOnList();
			WebProbeInfo probeInfo = probeInfos.get(0);
			stateMachineEvent = new LookupEvt(probeInfo.getUrl(), probeInfo.getResponse(), this.tlsProtocols, allowedInSecureLogin);
		}
		// Attached before posting so the states log to the same accumulator.
		stateMachineEvent.setAccumulator(accumulator);
		super.postEvent(stateMachineEvent);
	}

	@Override
	public void logoff(String logoffUrl)
	{
		ConnectionLog.logDiagInfoEx("GISAuthenticator", "******** LOGOUT ********");
		// A null or empty URL is only logged, and the LogoffEvt is still posted with it.
		if (logoffUrl != null && logoffUrl.length() > 0)
			ConnectionLog.logDiagInfoEx("GISAuthenticator", "logOut LogOut URL: " + logoffUrl);
		else
			ConnectionLog.logDiagInfoEx("GISAuthenticator", "WARNING: logoff URL not available");
		StateMachineEvent e = new LogoffEvt(logoffUrl, this.tlsProtocols);
		e.setAccumulator(accumulator);
		super.postEvent(e);
	}

	public void notifyConnectionManager(AuthNotification authNotification)
	{
		OMAuthenticatorEvent e = new OMAuthenticatorEvent(authNotification);
		EventCenter.getInstance().broadcast(e);
	}

	@Override
	protected boolean onEvent(StateMachineEvent e)
	{
		boolean result = false;
		// Matches the exact class with equals, so a subclass of these events, or any other event,
		// leaves result false.
		Class eventClass = e.getClass();
		if (eventClass.equals(LookupEvt.class))
			result = onLookup();
		else if (eventClass.equals(LookupFailedEvt.class))
			result = handleLookupFailed((LookupFailedEvt)e);
		else if (eventClass.equals(AuthenticateEvt.class))
			result = handleAuthenticate((AuthenticateEvt)e);
		else if (eventClass.equals(AuthSuccessEvt.class))
			result = handleAuthSuccess((AuthSuccessEvt)e);
		else if (eventClass.equals(AuthFailureEvt.class))
			result = handleAuthFailure((AuthFailureEvt)e);
		else if (eventClass.equals(LogoffEvt.class))
			result = handleLogoff((LogoffEvt)e);
		else if (eventClass.equals(LogoffDoneEvt.class))
			result = onLogoffDone();
		return result;
	}

	@Override
	public void setAccumulator(AccumulatorGroup a)
	{
		accumulator = a;
	}

	@Override
	public void setAllowedInSecureLogin(boolean flag) { this.allowedInSecureLogin = flag; }

	@Override
	public void setAuthRetryEnabled(boolean enable)
	{
		this.authRetryEnabled = enable;
	}

	@Override
	public void setAuthTimeout(int authTimeout)
	{
		// Values of 50 or less are ignored and the default stays. For example, 30 leaves 50 in
		// place while 120 replaces it.
		if (authTimeout > 50) // not less than 50 by default
			setStateTimeout(authenticatingState, authTimeout);
	}

	/*
	Setter and getter method
	 */
	@Override
	public void setConnectionFlowAccumulator(AccumulatorGroup accumulator)
	{
		this.connectionFlowAccumulator = accumulator;
	}

	/**
	 * Returns the accumulator set by setConnectionFlowAccumulator, not the one from
	 * setAccumulator.
	 */
	public AccumulatorGroup getLoginInfoAccumulator(){
		return connectionFlowAccumulator;
	}

    @Override
    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

	@Override
	public void setTLSProtocols(String[] protocols)
	{
		this.tlsProtocols = protocols;
	}

	// User credentials information
	@Override
	public void setUserCreds(String userName, String password, boolean saveCreds)
	{
		this.userName = userName;
		this.password = password;
		this.saveCreds = saveCreds;
	}

	@Override
	public void uninitialize()
	{
		super.shutdown();
	}
}

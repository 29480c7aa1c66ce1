/*
 * Drives a login for one ConfigBundle by walking its FHISConfig entries through a small state
 * machine and reporting the outcome as an OMAuthenticatorEvent. login() builds an iterator over
 * the configs, and tryNextConfig posts a LoginEvent that moves the machine from idle into
 * BlobState, which starts an activity and waits for an actions-complete event from EventCenter.
 * Results of 9 to 12 detour through AmIOnState for a connectivity check. Failures return to
 * tryNextConfig for the next config, and once configs run out a bundle with its completed flag set
 * goes to ProbingState instead of failing. On Android Q and later, a state that must start an
 * activity first moves to WaitForAppForegroundState while the app is in the background.
 */
package com.sollevel.auth.fhis2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.core.ResourceIds;
import app.diagnostic.AccumulatorGroup;
import app.diagnostic.LeafAccumulator;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.foreground.AppVisibilityHelper;
import app.net.probe.AmIOnChecker;
import app.net.probe.AmIOnChecker.ConnectionStatus;
import app.net.probe.AmIOnChecker.StatusListener;
import app.util.TextUtil;
import app.util.TimeUtil;

import com.sollevel.auth.AuthController;
import com.sollevel.auth.AuthNotification;
import com.sollevel.auth.AuthResult;
import com.sollevel.conn.sdk.NotificationFactory;
import com.sollevel.events.AppVisibilityEvent;
import com.sollevel.events.OMAuthenticatorEvent;
import com.sollevel.events.OMEvent;
import com.sollevel.jsonlog.connection.ConnectionLog;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.Iterator;

/*
 * Authenticator that runs FHIS2 login configs through a state machine and falls back to probing
 * when that is enabled.
 */

public class FHIS2Authenticator extends StateMachine implements AuthController {
  /**
   * One instance per state, built in createStates; the transition table and the timeouts are keyed
   * on these same objects.
   */
  private ExitState exitState;
  private IdleState idleState;
  private BlobState blobState;
  private WaitForAppForegroundState waitState;
  private AmIOnState amIOnState;
  private ProbingState probingState;

  /**
   * Cursor over loginInfo.configs, shared by every call to tryNextConfig; each failed attempt
   * advances it by one, and a new login() replaces it.
   */
  private Iterator<FHISConfig> configIterator;

  /**
   * Bundle of the current login; its completed flag decides whether running out of configs leads
   * to probing or to failure, and its label becomes loginId, which every posted payload carries.
   */
  private ConfigBundle loginInfo;
  private String loginId;
  /**
   * Written by recordConnectionEnd and attached to each LoginEvent and BeginProbeEvent posted from
   * this class, so setAccumulator must be called before a login reaches those paths.
   */
  private AccumulatorGroup accumulator;

  public FHIS2Authenticator(Context context) {
    super(context, "SMC.FHIS2Authenticator", "SMC.FHIS2Authenticator");
  }

  @Override
  public void setAccumulator(AccumulatorGroup accumulator) {
    this.accumulator = accumulator;
  }

  @Override
  public void setAuthTimeout(int authTimeout) {

  }

  @Override
  public void setConnectionFlowAccumulator(AccumulatorGroup connectionFlowAccumulator) {

  }

  @Override
  public void setTLSProtocols(String[] protocols) {
  }

  @Override
  public void setAllowedInSecureLogin(boolean feat) {
  }

  @Override
  public void setAuthRetryEnabled(boolean enabled) {
  }

  @Override
  public void setSessionId(String sessionId) {
  }

  @Override
  public void setUserCreds(String userName, String password,
                           boolean persistent) {
  }

  @Override
  public void login(AuthResult loginInfo) {
    // Only a ConfigBundle carries the config list; any other AuthResult is reported at once as
    // code 27001 without touching the state machine.
    if (loginInfo instanceof ConfigBundle) {
      ConnectionLog.info("SMC.FHIS2Authenticator", "******** FHIS2Authenticator LOGIN ********");
      this.loginInfo = (ConfigBundle) loginInfo;
      this.loginId = this.loginInfo.label;

      configIterator = this.loginInfo.configs.iterator();
      // Code -1 marks the first pass: if no config is run, failWithCode turns -1 into 27001, and
      // normalTries true gives startProbe its longer timeout.
      tryNextConfig(true, -1, false);
    } else {
      ConnectionLog.error("SMC.FHIS2Authenticator", "Cannot perform login. Login info not of proper type");
      notifyConnectionManager(new FHIS2AuthNotification(27001));
    }
  }

  @Override
  public void logoff(String errorCode) {
  }

  @Override
  protected void initializeTransitionTable() {
    // Each row is event class, source state and target state. LoginEvent returns to BlobState from
    // idle, from the foreground wait and from the AmIOn check. BeginProbeEvent reaches
    // ProbingState from idle, blob, wait and AmIOn states, and LoginAttemptCompleteEvent and
    // ProbeDoneEvent both end in idle.
    addTransition(LoginEvent.class, idleState, blobState);
    addTransition(WaitForAppForegroundEvent.class, blobState, waitState);
    addTransition(LoginEvent.class, waitState, blobState);
    addTransition(AmIOnEvent.class, blobState, amIOnState);
    addTransition(LoginEvent.class, amIOnState, blobState);
    addTransition(LoginAttemptCompleteEvent.class, blobState, idleState);
    addTransition(BeginProbeEvent.class, idleState, probingState);
    addTransition(BeginProbeEvent.class, blobState, probingState);
    addTransition(WaitForAppForegroundEvent.class, probingState, waitState);
    addTransition(BeginProbeEvent.class, waitState, probingState);
    addTransition(BeginProbeEvent.class, amIOnState, probingState);
    addTransition(ProbeDoneEvent.class, probingState, idleState);
  }

  @Override
  protected void createStates() {
    idleState = new IdleState(this);
    blobState = new BlobState(this);
    waitState = new WaitForAppForegroundState(this);
    amIOnState = new AmIOnState(this);
    probingState = new ProbingState(this);
    exitState = new ExitState(this);
  }

  @Override
  public com.sollevel.statemachine.State getFinalState() {
    return exitState;
  }

  @Override
  public com.sollevel.statemachine.State getInitialState() {
    return idleState;
  }

  @Override
  public String getOwnerName() {
    return "SMC.FHIS2Authenticator";
  }

  @Override
  public void initialize() {
    // Starts the underlying machine in IdleState; login() posts events that need it running.
    super.start();
  }

  @Override
  public void uninitialize() {
    ConnectionLog.info("SMC.FHIS2Authenticator", "Shutting the Authenticator down..");
    // The current state is exited first, so a state's onExit can drop its EventCenter receiver or
    // cancel the login notification before shutdown.
    getCurrentState().onExit();

    // Broadcast an abort request to any running FHIS2 activity.
    Intent intentMessage = new Intent("com.smcore.auth.fhis.ABORT_FHIS2");
    appContext.sendBroadcast(intentMessage);

    super.shutdown();
  }

  @Override
  protected boolean onEvent(StateMachineEvent it) {
    if (it instanceof LoginAttemptCompleteEvent) {
      onLoginAttemptComplete((LoginAttemptCompleteEvent) it);
    } else if (it instanceof AmIOnCompleteEvent) {
      onAmIOnComplete((AmIOnCompleteEvent) it);
    } else if (it instanceof FHIS2Authenticator.ProbeDoneEvent) {
      // A finished probe is final: its SQM code goes straight to the connection manager with no
      // further config attempts.
      final ResultPayload payload = (ResultPayload) it.getPayload();

      notifyConnectionManager(new FHIS2AuthNotification(payload.code));
    }

    return true;
  }

  /**
   * Results reach the connection manager only by broadcast through EventCenter, wrapped in an
   * OMAuthenticatorEvent.
   */
  public void notifyConnectionManager(AuthNotification authNotification) {
    OMAuthenticatorEvent authenticatorEvent = new OMAuthenticatorEvent(authNotification);
    EventCenter.getInstance().broadcast(authenticatorEvent);
  }

  /**
   * Writes the same five leaves as FhisState.addAuthenticationResult; used through failWithCode
   * when failure is decided here rather than inside a state.
   */
  private void recordConnectionEnd(boolean succeeded, int code) {
    ConnectionLog.info("SMC.FHIS2Authenticator", "SQM_CODE: ", code);
    accumulator.addLeafAccumulator(
        new LeafAccumulator("connectionStatusCode", String.valueOf(code)));
    accumulator.addLeafAccumulator(
        new LeafAccumulator("connectionStatus", succeeded ? "1" : "0"));
    accumulator.addLeafAccumulator(
        new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
    accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis",
        Long.toString(System.currentTimeMillis())));
    accumulator.addLeafAccumulator(
        new LeafAccumulator("sqmFhisErrorCode", Integer.toString(code)));
  }

  /**
   * Either posts a LoginEvent for the next config, or, when none is left or the next one has no
   * actions, lets loginInfo.completed choose between probing and failure. normalTries is passed on
   * only to startProbe.
   */
  private void tryNextConfig(boolean normalTries, int code, boolean succeeded) {
    if (configIterator.hasNext()) {
      FHISConfig config = configIterator.next();
      ConnectionLog.info("SMC.FHIS2Authenticator", "Attempting login with ", config.toString());

      // The blob timeout scales with the action count, 40 per action: a config with 3 actions gets
      // 120, and one with none gets 0 and is not run.
      int timeoutSeconds = config.actions.size() > 0 ? 40 * config.actions.size() : 0;

      if (timeoutSeconds > 0) {
        // The timeout applies to BlobState; when it expires, BlobState.onTimeout treats it as
        // result 11 and goes to the AmIOn check.
        setStateTimeout(blobState, timeoutSeconds);

        StateMachineEvent it = new LoginEvent(loginId, config);
        it.setAccumulator(accumulator);
        super.postEvent(it);
      } else {
        ConnectionLog.info("SMC.FHIS2Authenticator", "No actions present in config!!!");
        // A config without actions ends the walk at once; configs still left in the iterator are
        // not tried.
        if (loginInfo.completed) {
          startProbe(normalTries);
        } else {
          failWithCode(code);
        }
      }
    } else {
      if (loginInfo.completed) {
        ConnectionLog.info("SMC.FHIS2Authenticator", "Curation fallback enabled. Probing...");
        startProbe(normalTries);
      } else {
        ConnectionLog.info("SMC.FHIS2Authenticator", "Auth failed!");
        failWithCode(code);
      }
    }
  }

  private void failWithCode(int code) {
    // -1 comes only from the first call in login() and is the only value replaced. Example: a
    // bundle whose first config has no actions and whose completed flag is false fails with 27001.
    code = code != -1 ? code : 27001;
    recordConnectionEnd(false, code);
    notifyConnectionManager(new FHIS2AuthNotification(code));
  }

  private void onAmIOnComplete(AmIOnCompleteEvent it) {
    // Success is reported with the extra true argument to FHIS2AuthNotification. Failure carries
    // the resolved code into the next attempt, so if every config fails, the reported code is that
    // of the last attempt.
    if (it.getPayload() instanceof ResultPayload) {
      ResultPayload payload = (ResultPayload) it.getPayload();
      if (payload.succeeded) {
        notifyConnectionManager(new FHIS2AuthNotification(payload.code, true));
      } else {
        tryNextConfig(false, payload.code, payload.succeeded);
      }
    }
  }

  /**
   * Success from the actions is reported directly; failure moves on with normalTries false, so a
   * later probe gets the shorter timeout.
   */
  private void onLoginAttemptComplete(LoginAttemptCompleteEvent it) {
    if (it.getPayload() instanceof ResultPayload) {
      ResultPayload payload = (ResultPayload) it.getPayload();
      if (payload.succeeded) {
        notifyConnectionManager(new FHIS2AuthNotification(payload.code));
      } else {
        tryNextConfig(false, payload.code, payload.succeeded);
      }
    }
  }

  private void startProbe(boolean isInitial) {
    ConnectionLog.info("SMC.FHIS2Authenticator", "Starting probe..");
    // isInitial is true only when probing starts before any login attempt has completed, giving
    // 300 instead of 180; on expiry ProbingState.onTimeout reports result 8.
    setStateTimeout(probingState, isInitial ? 300 : 180);

    // The payload carries the login id with no config, which makes launchActivity pick the probe
    // activity.
    StateMachineEvent it = new BeginProbeEvent(loginId);
    it.setAccumulator(accumulator);
    super.postEvent(it);
  }

  /**
   * Raw result of running a config's actions, received from EventCenter by BlobState's
   * ActionsCompleteReceiver; onActionsComplete classifies its code.
   */
  static class FHIS2ActionsCompleteEvent extends OMEvent {
    private final int code;
    private final ProbeResult result;

    FHIS2ActionsCompleteEvent(int actionsResult, ProbeResult htmlByPage) {
      this.code = actionsResult;
      this.result = htmlByPage;
    }
  }

  /**
   * Probe outcome received from EventCenter by ProbingState's ProbeCompleteReceiver; success is
   * given explicitly, so finishProbe resolves the code with a non-null flag.
   */
  static class FHIS2ProbeCompleteEvent extends OMEvent {
    private final boolean success;
    private final int code;
    private final ProbeResult result;

    FHIS2ProbeCompleteEvent(int result, ProbeResult htmlByPage, boolean success) {
      this.code = result;
      this.result = htmlByPage;
      this.success = success;
    }
  }

  /**
   * Moves ProbingState to idle, and onEvent forwards its code to the connection manager.
   */
  private static class ProbeDoneEvent extends StateMachineEvent {
    ProbeDoneEvent(boolean success, int code) {
      super("ProbeDoneEvent");
      payload = new ResultPayload(success, code);
    }
  }

  /**
   * Runs the probe activity with no config and waits for a FHIS2ProbeCompleteEvent or the timeout
   * set by startProbe; either way it finishes with a ProbeDoneEvent.
   */
  private static class ProbingState extends FhisState {
    private ProbeCompleteReceiver probeListener = new ProbeCompleteReceiver();

    ProbingState(StateMachine owner) {
      super("FHIS2ProbingState", owner);
    }

    @Override
    public void onEnter() {
      super.onEnter();

      // Registered before the activity is launched, so the receiver is in place before the
      // activity can report; onExit removes it.
      EventCenter.getInstance().subscribe(FHIS2ProbeCompleteEvent.class, probeListener);

      LoginPayload payload = (LoginPayload) getPayload();
      loginId = payload.loginId;

      // Android 10 restricts starting activities from the background, so from Q onward the
      // activity is launched only in the foreground; otherwise the state detours through the wait
      // state.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        checkForegroundAndProbe();
      } else {
        launchActivity(null);
      }
    }

    private void checkForegroundAndProbe() {
      if (AppVisibilityHelper.isAppInForeground()) {
        launchActivity(null);
      } else {
        ConnectionLog.info("FHIS2ProbingState",
            "App is background, moving to FHIS2WaitForAppForegroundState");
        // resumeToProbe is true, so the wait state comes back here rather than to BlobState.
        StateMachineEvent it = new WaitForAppForegroundEvent(loginId, null, true);
        it.setAccumulator(accumulator);
        super.postEvent(it);
      }
    }

    private void finishProbe(ProbeResult probeResult, int code, boolean succeeded) {
      // Example: a timeout passes 8 and false, giving 27515; a probe that reports code 1 with
      // success true gives 27050.
      final int sqmCode = resolveSqmCode(code, succeeded);
      recordAttempt(probeResult, sqmCode);
      // Unlike in AmIOnState, the final result is also written on failure, since no config attempt
      // follows a probe.
      addAuthenticationResult(succeeded, sqmCode);

      StateMachineEvent it = new ProbeDoneEvent(succeeded, sqmCode);
      it.setAccumulator(accumulator);
      super.postEvent(it);
    }

    @Override
    public void onExit() {
      EventCenter.getInstance().unsubscribe(probeListener);
      super.onExit();
    }

    @Override
    public void onTimeout() {
      super.onTimeout();
      // Expiry is treated as a failed probe with result 8 and a new ProbeResult.
      finishProbe(new ProbeResult(), 8, false);
    }

    private class ProbeCompleteReceiver extends OMEventReceiver<FHIS2ProbeCompleteEvent> {
      @Override
      public void onEvent(FHIS2ProbeCompleteEvent it) {
        ConnectionLog.info("FHIS2ProbingState", String.format("Received probe result : %s " +
                "with %d status code",
            String.valueOf(it.success), it.code));
        finishProbe(it.result, it.code, it.success);
      }
    }
  }

  /**
   * No transition is registered for this event, so it is handled only by onEvent, which reports
   * success or tries the next config.
   */
  private static class AmIOnCompleteEvent extends StateMachineEvent {
    AmIOnCompleteEvent(boolean success, int code) {
      super("AmIOnCompleteEvent");
      payload = new ResultPayload(success, code);
    }
  }

  /**
   * Carries the blob's raw result and ProbeResult into AmIOnState, so the attempt is recorded with
   * the right code once connectivity is known.
   */
  private static class AmIOnEvent extends StateMachineEvent {
    AmIOnEvent(ProbeResult result, int code, FHISConfig config) {
      super("AmIOnEvent");
      payload = new AttemptPayload(result, code, config);
    }
  }

  /**
   * Runs at most two AmIOnChecker checks after a blob result of 9 to 12, then turns the original
   * result into an SQM code according to whether the device is connected.
   */
  private static class AmIOnState extends FhisState implements StatusListener {

    private int attemptCount = 0;

    AmIOnState(StateMachine owner) {
      super("FHIS2AmIOnState", owner);
    }

    @Override
    public void onEnter() {
      super.onEnter();
      // Reset on each entry, since the same state object is reused for every config attempt.
      attemptCount = 0;

      // Only an AttemptPayload carries the config; otherwise config keeps its earlier value.
      if (getPayload() != null && getPayload() instanceof AttemptPayload) {
        AttemptPayload payload = (AttemptPayload) getPayload();
        config = payload.config;
      }

      tryConnection();
    }

    private void tryConnection() {
      // Two attempts with shrinking timeouts: the first uses 20 - 1*5 = 15, the second 20 - 2*5 =
      // 10. A third call, after two failed checks, ends the attempt as a failure.
      if (attemptCount < 2) {
        attemptCount++;

        int timeout = 20 - attemptCount * 5;

        AmIOnChecker checker = new AmIOnChecker();
        // The checker reports back through onTestAmIOnCallback on this state.
        checker.registerCallback(this);
        checker.testConnection(appContext, 1, timeout, true);
      } else {
        ConnectionLog.info("FHIS2AmIOnState", "Max tries exceeded. Failing this attempt");
        finishAmIOn(false);
      }
    }

    @Override
    public void onTestAmIOnCallback(ConnectionStatus result, int resultSet) {
      switch (result) {
        case CONNECTED:
          finishAmIOn(true);
          break;
        default:
          // try again
          delay(2000);
          tryConnection();
      }
    }

    private void finishAmIOn(boolean success) {
      // Example: blob result 9 becomes 27050 when connected and 27100 when not; result 11, a blob
      // timeout, becomes 27102 either way.
      final int sqmCode = resolveSqmCode(AttemptPayload.class.cast(getPayload()).code, success);
      recordAttempt(AttemptPayload.class.cast(getPayload()).result, sqmCode);

      // Only success writes the final connection result here; on failure tryNextConfig decides
      // what follows, and failWithCode or the probe records the end if nothing is left.
      if (success) {
        addAuthenticationResult(success, sqmCode);
      }

      StateMachineEvent it = new AmIOnCompleteEvent(success, sqmCode);
      it.setAccumulator(accumulator);
      super.postEvent(it);
    }
  }

  /**
   * Remembers where to resume: resumeToProbe true returns to probing, and false replays the
   * LoginEvent for the stored config.
   */
  private static class WaitForAppForegroundEvent extends StateMachineEvent {
    WaitForAppForegroundEvent(String loginId, FHISConfig config, boolean resumeToProbe) {
      super("WaitForAppForegroundEvent");
      payload = new ForegroundPayload(loginId, config, resumeToProbe);
    }
  }

  /**
   * Parks the machine while the app is in the background and shows a notification that opens the
   * app; it resumes once an AppVisibilityEvent reports the foreground.
   */
  private static class WaitForAppForegroundState extends FhisState {
    private boolean resumeToProbe = false;
    private VisibilityReceiver visibilityListener = null;

    WaitForAppForegroundState(StateMachine owner) {
      super("FHIS2WaitForAppForegroundState", owner);
    }

    @Override
    public void onEnter() {
      super.onEnter();

      ForegroundPayload payload = (ForegroundPayload) getPayload();
      this.loginId = payload.loginId;
      this.config = payload.config;
      // The payload's foreground field holds the resume target, not the current visibility.
      this.resumeToProbe = payload.foreground;

      // Visibility is checked again on entry, so an app that came back to the foreground in the
      // meantime resumes at once without a notification.
      if (AppVisibilityHelper.isAppInForeground()) {
        if (resumeToProbe) {
          resumeProbe();
        } else {
          resumeLogin();
        }
      } else {
        ConnectionLog.info("FHIS2WaitForAppForegroundState",
            "Launch notification and wait for App to come to foreground.");

        visibilityListener = new VisibilityReceiver();
        EventCenter.getInstance().subscribe(AppVisibilityEvent.class, visibilityListener);

        postLoginNotification(loginId);
      }
    }

    @Override
    public void onExit() {
      super.onExit();

      // The listener exists only when the state had to wait; the notification is cancelled on
      // every exit, and cancelling an id that was never posted has no effect.
      if (visibilityListener != null) {
        EventCenter.getInstance().unsubscribe(visibilityListener);
      }

      cancelNotification();
    }

    @Override
    public void onTimeout() {
      super.onTimeout();
    }

    /**
     * Id 201 must match the id used in postLoginNotification.
     */
    private void cancelNotification() {
      ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE))
          .cancel(201);
    }

    private void postLoginNotification(String profileName) {
      final NotificationFactory factory = NotificationFactory.getInstance();

      // Resolves this app's own launch intent and clears its package before wrapping it in a
      // PendingIntent.
      Intent intent = appContext
          .getPackageManager()
          .getLaunchIntentForPackage(appContext.getPackageName())
          .setPackage(null);

      PendingIntent contentIntent;
      // Android 12 and later require a PendingIntent to declare its mutability, so FLAG_IMMUTABLE
      // is passed there; older versions get no flags.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        contentIntent =
            PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
      } else {
        contentIntent = PendingIntent.getActivity(appContext, 0, intent, 0);
      }

      String title = appContext.getString(ResourceIds.fhis_login_title);
      // The profile name, which is the login id, is inserted into the localized message format.
      String text =
          String.format(appContext.getString(ResourceIds.fhis_login_message), profileName);

      Notification login =
          factory.getFHISLoginNotification(appContext, title, text, contentIntent);
      NotificationManager manager =
          (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
      manager.notify(201, login);
    }

    private void resumeLogin() {
      ConnectionLog.info("FHIS2WaitForAppForegroundState",
          "App visible now, move back to login state");

      // Replays the stored config; the transition from the wait state returns to BlobState, which
      // on Android Q and later checks the foreground again.
      StateMachineEvent it = new LoginEvent(loginId, config);
      it.setAccumulator(accumulator);
      super.postEvent(it);
    }

    private void resumeProbe() {
      ConnectionLog.info("FHIS2WaitForAppForegroundState",
          "App visible now, move back to Probe state");

      // Moves to ProbingState; the new payload carries no config, so the probe activity is
      // launched.
      StateMachineEvent it = new BeginProbeEvent(loginId);
      it.setAccumulator(accumulator);
      super.postEvent(it);
    }

    private class VisibilityReceiver extends OMEventReceiver<AppVisibilityEvent> {
      @Override
      public void onEvent(AppVisibilityEvent it) {
        // Background events are ignored, and the state keeps waiting until a foreground event
        // arrives.
        final boolean inForeground = it.isInForeground();

        if (inForeground) {
          ConnectionLog.info("FHIS2WaitForAppForegroundState", "App in foreground.");
          if (resumeToProbe) {
            resumeProbe();
          } else {
            resumeLogin();
          }
        }
      }
    }
  }

  /**
   * Carries a LoginPayload with a null config, which is how ProbingState and launchActivity
   * recognise a probe.
   */
  private static class BeginProbeEvent extends StateMachineEvent {
    BeginProbeEvent(String id) {
      super("CurationEvent");
      payload = new LoginPayload(id, null);
    }
  }

  private static class LoginAttemptCompleteEvent extends StateMachineEvent {
    LoginAttemptCompleteEvent(boolean success, int code) {
      super("LoginAttemptCompleteEvent");
      payload = new ResultPayload(success, code);
    }
  }

  /**
   * Starts or resumes a config attempt; BlobState reads both the login id and the config from its
   * payload.
   */
  private static class LoginEvent extends StateMachineEvent {
    LoginEvent(String id, FHISConfig config) {
      super("LoginEvent");
      payload = new LoginPayload(id, config);
    }
  }

  /**
   * Start state, and the state returned to after a login attempt or probe completes; it does no
   * work of its own.
   */
  private static class IdleState extends com.sollevel.statemachine.State {
    public IdleState(StateMachine owner) {
      super("IdleState", owner);
    }
  }

  /**
   * Returned by getFinalState; no row of the transition table leads here.
   */
  private static class ExitState extends com.sollevel.statemachine.State {
    public ExitState(StateMachine owner) {
      super("ExitState", owner);
    }
  }

  private static class LoginPayload extends Payload {
    private final String loginId;
    private final FHISConfig config;

    public LoginPayload(String loginId, FHISConfig config) {
      this.loginId = loginId;
      this.config = config;
    }
  }

  /**
   * foreground is the resume target: true returns to probing, false to the login.
   */
  private static class ForegroundPayload extends Payload {
    private final String loginId;
    private final FHISConfig config;
    private final boolean foreground;

    public ForegroundPayload(String loginId, FHISConfig config, boolean foreground) {
      this.loginId = loginId;
      this.config = config;
      this.foreground = foreground;
    }
  }

  private static class AttemptPayload extends Payload {
    private final ProbeResult result;
    private final int code;
    private final FHISConfig config;

    private AttemptPayload(ProbeResult result, int code, FHISConfig config) {
      this.result = result;
      this.code = code;
      this.config = config;
    }
  }

  /**
   * Outcome of an attempt; every state here posts it with an already resolved SQM code.
   */
  private static class ResultPayload extends Payload {
    private final boolean succeeded;
    private final int code;

    private ResultPayload(boolean succeeded, int code) {
      this.succeeded = succeeded;
      this.code = code;
    }
  }

  /**
   * Executes one config's actions in an activity and classifies the result: codes 9 to 12 go to
   * the AmIOn check, and everything else completes the attempt.
   */
  private static class BlobState extends FhisState {
    private final ActionsCompleteReceiver actionsListener = new ActionsCompleteReceiver();

    BlobState(StateMachine owner) {
      super("FHIS2BlobExecutionState", owner);
    }

    @Override
    public void onEnter() {
      super.onEnter();

      EventCenter.getInstance().subscribe(FHIS2ActionsCompleteEvent.class, actionsListener);

      LoginPayload payload = (LoginPayload) getPayload();
      loginId = payload.loginId;

      final FHISConfig localConfig = payload.config;
      // Kept on the state so onActionsComplete can pass it to AmIOnState and recordAttempt can log
      // its blob id.
      this.config = localConfig;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        checkForegroundAndRun(localConfig);
      } else {
        launchActivity(localConfig);
      }
    }

    private void checkForegroundAndRun(FHISConfig config) {
      if (AppVisibilityHelper.isAppInForeground()) {
        launchActivity(config);
      } else {
        ConnectionLog.info("FHIS2BlobExecutionState",
            "App is in background, moving to FHIS2WaitForAppForegroundState");
        // resumeToProbe is false, so the wait state replays the LoginEvent for this config.
        StateMachineEvent it = new WaitForAppForegroundEvent(loginId, config, false);
        it.setAccumulator(accumulator);
        super.postEvent(it);
      }
    }

    @Override
    public void onExit() {
      super.onExit();
      EventCenter.getInstance().unsubscribe(actionsListener);
    }

    @Override
    public void onTimeout() {
      super.onTimeout();

      // A timeout is treated as result 11, which leads to the AmIOn check rather than to immediate
      // failure.
      onActionsComplete(11, new ProbeResult());
    }

    void onActionsComplete(int result, ProbeResult probeResult) {
      ConnectionLog.info("FHIS2BlobExecutionState", "Received actions complete with ", result);

      // Example: result 10 goes to AmIOnState with a delay argument of 2000 and is resolved there
      // by connectivity; result 2 counts as success with 27051; result 6 fails with 27014.
      if (result == 9
          || result == 10
          || result == 11
          || result == 12) {
        StateMachineEvent it = new AmIOnEvent(probeResult, result, config);
        it.setAccumulator(accumulator);
        super.postEvent(it, 2000);
      } else {
        // With a null flag the code comes from errorCodeFor alone, so any result outside 1 to 8
        // that reaches this branch yields 0.
        final int sqmCode = resolveSqmCode(result, null);
        final boolean success = isSuccessCode(result);
        recordAttempt(probeResult, sqmCode);
        addAuthenticationResult(success, sqmCode);

        StateMachineEvent it = new LoginAttemptCompleteEvent(success, sqmCode);

        it.setAccumulator(accumulator);
        super.postEvent(it);
      }
    }

    private class ActionsCompleteReceiver extends OMEventReceiver<FHIS2ActionsCompleteEvent> {
      @Override
      public void onEvent(FHIS2ActionsCompleteEvent payload) {
        onActionsComplete(payload.code, payload.result);
      }
    }
  }

  /**
   * Shared base for the working states: holds the login id and config taken from the entry
   * payload, maps raw results to SQM codes, records attempts and starts the activities.
   */
  static private abstract class FhisState extends com.sollevel.statemachine.State {
    protected String loginId;
    protected FHISConfig config;

    FhisState(String name, StateMachine owner) {
      super(name, owner);
    }

    /**
     * Maps raw results 1 to 8 and 11 to SQM codes; any other value, including 9, 10 and 12, gives
     * 0.
     */
    private int errorCodeFor(int result) {
      switch (result) {
        case 1:
          return 27050;
        case 2:
          return 27051;
        case 3:
          return 27052;
        case 4:
          return 27013;
        case 5:
          return 27012;
        case 6:
          return 27014;
        case 7:
          return 27056;
        case 8:
          return 27515;
        case 11:
          return 27102;
        default:
      }

      return 0;
    }

    void recordAttempt(ProbeResult result, int code) {
      // One fhis2LoginInfo group is created on first use and then reused, with a new fhis2Attempt
      // child added for each recorded attempt.
      AccumulatorGroup group = accumulator.getAccumulator("fhis2LoginInfo");

      if (group == null) {
        group = new AccumulatorGroup("fhis2LoginInfo");
        accumulator.addAccumulator(group);
      }

      AccumulatorGroup attemptGroup = new AccumulatorGroup("fhis2Attempt");
      group.addAccumulator(attemptGroup);

      // blobID is "0" both when there is no config, as in a probe, and when the config's blobId is
      // 0.
      String blobId =
          config != null ? (config.blobId != 0L ? Long.toString(config.blobId) : "0") : "0";
      attemptGroup.addLeafAccumulator(new LeafAccumulator("blobID", blobId));

      if (!TextUtil.isNullOrEmpty(result.executedActions)) {
        attemptGroup.addLeafAccumulator(new LeafAccumulator("blob", result.executedActions));
      }

      attemptGroup.addLeafAccumulator(new LeafAccumulator("errorCode", String.valueOf(code)));

      // Store pages and forms visited
      recordPagesAndForms(result, group);
    }

    /**
     * Pages and forms go into the login-info group itself rather than the attempt group, so they
     * gather across all attempts of the login.
     */
    void recordPagesAndForms(ProbeResult result, AccumulatorGroup loginInfo) {
      for (String page : result.htmlByPage.values()) {
        loginInfo.addLeafAccumulator(new LeafAccumulator("pages", page));
      }

      for (String form : result.forms) {
        loginInfo.addLeafAccumulator(new LeafAccumulator("forms", form));
      }
    }

    /**
     * Raw results 1, 2 and 3 count as success; errorCodeFor maps them to 27050, 27051 and 27052.
     */
    boolean isSuccessCode(int result) {
      return (result == 1)
          || (result == 2)
          || (result == 3);
    }

    /**
     * Writes the final connection leaves into the top-level accumulator, mirroring
     * recordConnectionEnd in the outer class.
     */
    protected void addAuthenticationResult(boolean success, int code) {
      ConnectionLog.info(stateName, "SQM_CODE: ", code);

      accumulator.addLeafAccumulator(
          new LeafAccumulator("connectionStatusCode", String.valueOf(code)));
      accumulator.addLeafAccumulator(
          new LeafAccumulator("connectionStatus", success ? "1" : "0"));
      accumulator.addLeafAccumulator(
          new LeafAccumulator("ConnectionEndTime", TimeUtil.getCurrentTime()));
      accumulator.addLeafAccumulator(new LeafAccumulator("ConnectionEndTimeMillis",
          Long.toString(System.currentTimeMillis())));
      accumulator.addLeafAccumulator(
          new LeafAccumulator("sqmFhisErrorCode", Integer.toString(code)));
    }

    void launchActivity(FHISConfig localConfig) {
      // Kept on the state so later recording sees the config that was actually launched.
      config = localConfig;

      // Launch the activity that runs the config's actions, or the probe activity without one.
      Bundle actionsInfo = new Bundle();
      actionsInfo.putParcelable("config", localConfig);
      actionsInfo.putString("ssid", loginId);
      actionsInfo.putString("initialUrl", appContext.getString(ResourceIds.am_i_on_url));

      // A null config selects FHIS2ProbeActivity and any other config selects FHIS2ActionActivity;
      // both receive the config, the login id as ssid and the am_i_on_url resource as initialUrl.
      Class<?> activityClass =
          localConfig == null ? FHIS2ProbeActivity.class : FHIS2ActionActivity.class;
      Intent actionActivity = new Intent(appContext, activityClass);

      actionActivity.putExtras(actionsInfo);

      // NEW_TASK is needed to start an activity from a non-activity context; before Android 12 the
      // activity is also kept out of recents.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
          Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP :
          Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
              | Intent.FLAG_ACTIVITY_CLEAR_TOP;

      actionActivity.setFlags(flags);

      appContext.startActivity(actionActivity);
    }

    /**
     * Blocks the calling thread; an interrupt is logged and the delay simply ends early.
     */
    protected void delay(long delayInMillis) {
      try {
        Thread.sleep(delayInMillis);
      } catch (InterruptedException e) {
        ConnectionLog.error(stateName, e.getMessage());
      }
    }

    /**
     * A null success uses errorCodeFor alone, as BlobState does for final results. Otherwise 9, 10
     * and 12 get their own codes according to the flag: failure gives 27100, 27101 and 27001, and
     * success gives 27050, 27051 and 27052, the same codes as raw results 1 to 3. Other values,
     * such as 11, fall back to errorCodeFor.
     */
    int resolveSqmCode(int result, Boolean success) {
      int sqmCode;

      if (success == null) {
        sqmCode = errorCodeFor(result);
        return sqmCode;
      } else if (!success) {
        sqmCode =
            result == 9
                ? 27100
                : result == 10
                ? 27101
                : result == 12
                ? 27001 : this.errorCodeFor(result);
        return sqmCode;
      } else {
        sqmCode =
            result == 9
                ? 27050
                : result == 10
                    ? 27051
                    : result == 12
                    ? 27052
                    : this.errorCodeFor(result);
      }

      return sqmCode;
    }
  }
}

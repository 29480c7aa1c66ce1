/*
 * Runs the client side of the hello exchange with the cnc server as a state machine that cycles
 * idle → poll → request → response → idle. The poll state decides from the stored next-poll time
 * and the forced look-up queue whether a hello is due. The request state sends it, over a bound
 * cellular network with a five-second timeout when an MDS link is active. The response state
 * stores the parsed reply and sends a message acknowledgement, and only a successful
 * acknowledgement hands the jobs to the sequencer and answers queued look-ups. Finished job
 * results collect in a queue and are acknowledged with the last hello's token and message id.
 * initialize must run before connection and provision events can trigger hellos.
 */
package com.sollevel.cnc;

import android.content.Context;
import android.net.Network;
import android.os.Build;

import app.activation.ProvisionManager;
import app.connect.model.MessageKind;
import app.connect.model.TransportNetwork;
import app.events.OMEventReceiver;
import app.events.ProvisionEventReceiver;
import app.events2.DataEvent;
import app.events2.EventCenter;
import app.events2.EventManager;
import app.events2.TypedEventListener;
import app.http2.HttpResponse2;
import app.net.mds.MdsUtil;
import app.net.transport.NetworkAvailableListener;
import app.net.transport.NetworkTransport;
import app.network.ConnectionManager;
import app.network.NetworkTransportHelper;
import app.profile.ApplicationPrefs;
import app.util.TextUtil;
import app.wifi.WifiUtil;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sollevel.cnc.CncJobHandler.JobResult;
import com.sollevel.cnc.config.ServiceConfigManager;
import com.sollevel.cnc.job.CncJob;
import com.sollevel.cnc.job.JobFactory;
import com.sollevel.cnc.prefs.CncPreferences;
import com.sollevel.cnc.prefs.JobPreferences;
import com.sollevel.cnc.response.CncResponseParser;
import com.sollevel.cnc.response.HelloResponseInfo;
import com.sollevel.cnc.response.JobAckInfo;
import com.sollevel.cnc.response.JobInfo2;
import com.sollevel.cnc.response.MessageAckInfo;
import com.sollevel.events.OMCncJobEvent;
import com.sollevel.events.OMConnectionProgressEvent;
import com.sollevel.events.OMProvisionEvent;
import com.sollevel.jsonlog.cnc.CncLog;
import com.sollevel.statemachine.Payload;
import com.sollevel.statemachine.State;
import com.sollevel.statemachine.StateMachine;
import com.sollevel.statemachine.StateMachineEvent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Mediates messaging between the SDK and the CnC server: hello requests, message and job
 * acknowledgements, and job look ups.
 */
public class CncMediator implements JobCompletionListener, CncController
{
    /**
     * Used as the log tag and passed to the state machine as its owner name.
     */
    private static final String TAG = "SMC.CncMediator";

    private CncInteractor requestSender; // sends hello and acknowledgement messages to cnc
    private CncResponseParser parser; // parser for cnc response in json format
    private Context context;

    private CncSequencer jobManager; // to handle all cnc jobs and to ensure sequencing of them.
    /**
     * Holds one entry per CONNECTED event not yet consumed; the poll state removes one when it
     * starts a due hello, and finishRequest retries only while one remains.
     */
    private BlockingQueue<OMConnectionProgressEvent> progressEvents = new LinkedBlockingQueue<OMConnectionProgressEvent>();
    /**
     * Job results waiting to be sent in a job acknowledgement; filled by onJobCompletion and
     * queueJobs, drained only by flushJobCompletions.
     */
    private BlockingQueue<JobResult> jobCompletions = new LinkedBlockingQueue<>();
    /**
     * Forced look-up commands that arrived while a hello was already running; each is later either
     * started by the poll state or answered with job_not_available.
     */
    private BlockingQueue<String> lookUpQueue = new LinkedBlockingQueue<>();
    /**
     * Last successfully parsed hello response; its token and message id feed both
     * acknowledgements, and its jobs are dispatched only after the message acknowledgement
     * succeeds.
     */
    private AtomicReference<HelloResponseInfo> lastHelloResponse = new AtomicReference<HelloResponseInfo>();
    /**
     * Single shared controller created lazily by getInstance.
     */
    private static CncController instance;
    private HelloStateMachine stateMachine;
    private ProvisionListener provisionListener = new ProvisionListener();
    private ConnectionProgressListener connectionListener;
    /**
     * Gates every hello path; it is false only between an app first launch and the DataEvent that
     * ends it.
     */
    private boolean canSayHello = true;
    /**
     * Set only when initialization finds a first launch; it lifts the hello block when a DataEvent
     * arrives.
     */
    private TypedEventListener<DataEvent> firstLaunchListener;

    // uploads logs when a cnc request fails
    private CncLogUploader cncEventLogger;

    /**
     * Runs after a successful message acknowledgement; each look-up with no job in the hello
     * response, directly or through an alias, gets a job_not_available broadcast, while matched
     * ones get none here.
     */
    private void processQueuedCommands(HelloResponseInfo rspInfo, String command){
        if( !TextUtil.isNullOrEmpty(command) && !hasMatchingJob(command,rspInfo) ){
            broadcastJobNotAvailable(command);
        }
        // Drains the whole queue so each pending look-up is checked against this response exactly
        // once.
        while (!lookUpQueue.isEmpty()) {
            try {
                final String match = lookUpQueue.take();
                if( !hasMatchingJob(match, rspInfo) ){
                    broadcastJobNotAvailable(match);
                }
            } catch (InterruptedException e) {
                CncLog.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Routes a 200 response by request id: 20 is the hello, 21 the message acknowledgement, 22 the
     * job acknowledgement, as the log texts show; other ids are ignored.
     */
    private void handleResponse(int requestId, HttpResponse2 rsp, String command) {

        switch( requestId ) {
            case 20:
                // process /cnc/hello response
                CncLog.info(TAG, "Hello response", rsp.getResponseBody());
                HelloResponseInfo helloRspInfo = parser.parseHelloResponse(rsp.getResponseBody());

                // When parsing fails nothing is stored, so lastHelloResponse keeps the previous
                // hello and no poll time or token is updated.
                if( helloRspInfo != null ) {
                    // update last saved messageId
                    JobPreferences.getInstance(context).setMessageId(helloRspInfo.getMessageId());

                    // store the hello rsp for job dispatching, in preparation for ack -- since we'll dispatch jobs only
                    // once the MessageAck status is success.
                    lastHelloResponse.set(helloRspInfo);

                    handleHelloResult(helloRspInfo);
                }

                break;

            case 21:
                CncLog.info(TAG, "Message Acknowledgement response", rsp.getResponseBody());
                MessageAckInfo messageAckRspInfo = parser.parseMessageAckResponse(rsp.getResponseBody());
                // The status must be exactly "success"; any other value leaves the jobs
                // undispatched and the queued look-ups unanswered here.
                if (messageAckRspInfo != null && messageAckRspInfo.getStatus().equals("success")) {
                    // dispatch the jobs from the last hello response only if message ack is successful (i.e., server has received our hello)
                    HelloResponseInfo helloResponseInfo = lastHelloResponse.get();
                    if (helloResponseInfo != null) {
                        // Jobs are handed over only when there are some, but queued look-ups are
                        // checked even against an empty job list, so all of them are answered
                        // job_not_available.
                        if (helloResponseInfo.getJobs().length > 0) {
                            dispatchJobs(helloResponseInfo);
                        }
                        processQueuedCommands(helloResponseInfo,command);
                    }
                }
                break;

            case 22:
                // after JobAck, we can clear the completedJobs list from mediator

                CncLog.info(TAG, "Job Acknowledgement response", rsp.getResponseBody());
                JobAckInfo jobAckInfo = parser.parseJobAckResponse(rsp.getResponseBody());
                // Each acknowledged job id is removed from the sequencer's completed list; until
                // then those results stay there and queueJobs resends them before the next hello.
                if (jobAckInfo != null && jobAckInfo.getStatus().equals("success") && jobAckInfo.getJobId().length > 0) {
                    for (String jobId : jobAckInfo.getJobId()) {
                        if (jobManager.clearCompletedJob(jobId)) {
                            CncLog.info(TAG, "Removed job with id=", jobId);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Any non-idle state counts as in progress, including poll, so forced look-ups are queued
     * instead of starting a second hello.
     */
    private boolean isHelloInProgress(){
        return stateMachine.getCurrentState() != stateMachine.idleState;
    }
    /**
     * The eligibility event has a transition only from idle to poll, so it starts a cycle only
     * when the machine is idle.
     */
    private void sayHelloIfAllowed(){
        if( canSayHello() ){
            postEligibilityEvent();
        }else{
            CncLog.info(TAG,"canSayHello = false");
        }
    }
    /**
     * Sent as a job-kind acknowledgement; a 200 goes to handleResponse, where id 22 clears the
     * completed jobs, other codes go to the failure log upload, and a null response is ignored.
     */
    private void sendJobAcknowledgement(String token, String messageId, JsonArray jobResults) {
        HttpResponse2 rsp = requestSender.sendAckMessage(token, messageId, jobResults, MessageKind.job, false);
        if (rsp != null) {
            if (rsp.getResponseCode() == 200) {
                handleResponse(rsp.getRequestId(), rsp, "");
            } else {
                handleFailedResponse(rsp);
            }
        }
    }

    /**
     * Example: a look-up for "user-initiated-update" matches a hello job whose command is
     * "directory-update" through isMatchingCommand.
     */
    private boolean hasMatchingJob(String command,HelloResponseInfo response){

        for (JobInfo2 job : response.getJobs()) {
            if (job.getCommand().equals(command) || isMatchingCommand(command,job.getCommand())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps the two user-initiated commands to the server job commands that satisfy them; input
     * must not be null because a String switch on null throws.
     */
    private boolean isMatchingCommand(String input, String output){

        switch( input )
        {
            case "user-initiated-update":
               return output.equals("profile-update") || output.equals("directory-update");

            case "user-initiated-entitlement-update":
                return output.equals("entitlement-update");

            default:
                return false;
        }
    }
    /**
     * Fires five seconds after a cellular network was requested and not yet delivered; it releases
     * the request, answers the pending look-ups and returns the machine to idle.
     */
    private class NetworkTimeoutTask extends TimerTask {
        /**
         * Stays true until run executes, so startTimer will not start a second timer while this
         * one is pending.
         */
        private boolean timerQueued = true;
        public boolean isTimerQueued(){
            return timerQueued;
        }
        @Override
        public void run() {
            CncLog.info(TAG,"Network Request Timed Out");
            NetworkTransport.getInstance(context).releaseNetwork();
            // Uses the command of the hello that was waiting for the network, along with every
            // queued look-up.
            flushPendingCommands(stateMachine.requestState.command);
            postDoneEvent();
            timerQueued = false;
        }
    }
    /**
     * Only CONNECTED matters; the event is kept so a later failed hello can retry and a due poll
     * can consume it.
     */
    private void onConnectionProgress(OMConnectionProgressEvent event) {
        if (event != null) {

            switch (event.getStatus()) {
                case CONNECTED:
                    progressEvents.add(event); // save to be used later
                    sayHelloIfAllowed();
                    break;

                default:
            }

        }
    }

    /**
     * Triggers a hello after a successful provisioning that was not reported at start-up, and only
     * when the activation state is 2.
     */
    private class ProvisionListener implements ProvisionEventReceiver.ProvisionCallback
    {
        ProvisionEventReceiver registry = new ProvisionEventReceiver();

        private void register()
        {
            registry.register(this);
        }

        @Override
        public void onProvisionCallback(OMProvisionEvent omProvisionEvent)
        {
            ProvisionManager.ProvisionState op = omProvisionEvent.getOperationState();
            ProvisionManager.ProvisionResult result = omProvisionEvent.getResult();

            if(op == ProvisionManager.ProvisionState.PROVISION_COMPLETED && result == ProvisionManager.ProvisionResult.SUCCESS) {
                if( !omProvisionEvent.isStartUp() ){
                    switch(ApplicationPrefs.getInstance(context).getAppActivatedState() )
                    {
                        case 2:
                            CncLog.info(TAG,"Activation Completed. Need to do hello.");
                            sayHelloIfAllowed();
                            break;
                    }

                }
            }
        }
    }

    /**
     * The state machine is started inside its own constructor, so it must be created before any
     * event is posted.
     */
    private CncMediator(Context context) {
        this.context = context;
        requestSender = new CncInteractor(context);
        stateMachine = new HelloStateMachine(this.context, TAG);
        parser = new CncResponseParser();
        jobManager = new CncSequencer(context, this);
        cncEventLogger = new CncLogUploader(context);
    }

    /**
     * Synchronized so only one instance is built; later calls return it and ignore their context
     * argument.
     */
    public static synchronized CncController getInstance(Context context) {
        if( instance == null ) {
            instance = new CncMediator(context);
        }

        return instance;
    }
    private boolean canSayHello(){
      return canSayHello;
    }
    /**
     * Attempts a hello only when the activation state is neither 2 nor 3; in those two states this
     * method sends nothing.
     */
    private void helloIfActivated(){
        int activationState = ApplicationPrefs.getInstance(context).getAppActivatedState();
        if( !(activationState == 2 ||
              activationState == 3) ){
            sayHelloIfAllowed();
        }
    }
    /**
     * In activation states 1, 2 and 3 the device must be online; in any other state Wi-Fi or an
     * MDS connection is required. Without either the result is not looking and has no job.
     */
    private JobLookUpResult lookUpWithNetwork( String command ){
        int activationState = ApplicationPrefs.getInstance(context).getAppActivatedState();
        if( (activationState == 2 ||
             activationState == 3 ||
             activationState == 1 )  ){

            if( ConnectionManager.getInstance(context).isOnline() ){
                return forceHello(command);
            }
        }else{
            if( WifiUtil.getsInstance(context).isConnected() || MdsUtil.isMdsConnected(context) ){
                return forceHello(command);
            }
        }
        CncLog.info(TAG,"Cannot initiate hello as internet is not available");
        return new JobLookUpResult(false,null);
    }
    /**
     * The first-launch check runs first so the hello attempted below already sees canSayHello; the
     * connection listener is subscribed only once.
     */
    @Override
    public void initialize(boolean isFromSdk)
    {
        handleInitialization(isFromSdk);
        // the service-config job is taken by ServiceConfigManager, which has to listen before
        // the first hello dispatches jobs
        ServiceConfigManager.getInstance(context);
        helloIfActivated();

        if (connectionListener == null) {
            connectionListener = new ConnectionProgressListener();
            EventCenter.getInstance().subscribe(OMConnectionProgressEvent.class, connectionListener);
        }

        // Register for provision events
        provisionListener.register();
    }

    /**
     * JobFactory may return null for a job it cannot build; dispatchJobs drops those.
     */
    private CncJob toJob( JobInfo2 info ){
        return JobFactory.getJob(info);
    }

    /**
     * nextPoll is in seconds; example: 3600 gives a period of 3600 × 1000L = 3,600,000 ms, and the
     * poll time is now plus that period. The long multiplier keeps the product from overflowing
     * int.
     */
    private void handleHelloResult( HelloResponseInfo rspInfo ){

        long cncHelloPeriod =0;

        int activationState = ApplicationPrefs.getInstance(context).getAppActivatedState();
        // next poll is given in seconds
        cncHelloPeriod = rspInfo.getNextPoll() * 1000L;

         long cncPollTime = System.currentTimeMillis() + cncHelloPeriod;
        // save next hello period
        CncPreferences.getInstance(context).setNextCncHelloPollValue(cncHelloPeriod);
        // save next hello poll time
        CncPreferences.getInstance(context).setNextCncHelloPollTimeInMs(cncPollTime);

        // schedule next hello alarm timer only for activation states 2 and 3
        if( (activationState == 2  ||
             activationState == 3) ) {
            // Only activation states 2 and 3 schedule the next hello alarm.
            scheduleHelloPoll(cncHelloPeriod, cncPollTime);
        }

        // saved only when no cnc token is stored yet
        if (TextUtil.isNullOrEmpty(CncPreferences.getInstance(context).getCncToken())) {
            // A stored token is never replaced by a later hello's token here.
            saveCncToken(rspInfo.getCncToken());
        }
    }

    /**
     * Converts every job, skips the ones that cannot be built, and passes the rest to the
     * sequencer in one list, even if that list is empty.
     */
    private void dispatchJobs( HelloResponseInfo response )
    {
        ArrayList<CncJob> jobs =  new ArrayList<CncJob>();
        if( response.getJobs().length > 0 ) {
            for( JobInfo2 info : response.getJobs() ){
                CncJob job = toJob(info);
                if( job != null )
                    jobs.add(job);
            }
            jobManager.handleJobs(jobs);
        }

    }

    /**
     * Common base for all hello states; it adds nothing to State.
     */
    class BaseState extends State{

        BaseState(String ownerName, StateMachine stateMachine) {
            super(ownerName, stateMachine);
        }
    }

    class IdleState extends BaseState {

        IdleState(StateMachine stateMachine) {
            super(IdleState.class.getName(), stateMachine);
        }
    }

    /**
     * Hello request/response state. This is a finite state machine that implements the hello flow.
     */
    private class HelloStateMachine extends StateMachine {
        private IdleState idleState;
        private RequestState requestState;
        private ResponseState responseState;
        private PollState pollState;
        private FinalState finalState;


        /**
         * start runs here, so the states and transitions exist once the constructor returns.
         */
        HelloStateMachine(Context context, String ownerName) {
            super(context, HelloStateMachine.class.getName(), ownerName);
            super.start();
        }

        @Override
        protected void createStates() {
            idleState = new IdleState(this);
            pollState = new PollState(this);
            requestState = new RequestState(this);
            responseState = new ResponseState(this);
            finalState = new FinalState(this);
        }

        /**
         * Idle goes to poll on eligibility or straight to request on start; poll goes to request
         * or back to idle; request goes to response, back to poll on retry, or to idle; response
         * only returns to idle.
         */
        @Override
        protected void initializeTransitionTable() {

            this.addTransition(HelloRequestEligibilityStateEvent.class, idleState, pollState);
            this.addTransition(HelloRequestStartStateEvent.class, idleState, requestState);
            this.addTransition(HelloRequestDoneStateEvent.class, pollState, idleState);
            this.addTransition(HelloRequestStartStateEvent.class, pollState, requestState);
            this.addTransition(HelloRequestProcessStateEvent.class, requestState, responseState);
            this.addTransition(HelloRequestRetryStateEvent.class, requestState, pollState);
            this.addTransition(HelloRequestDoneStateEvent.class, requestState, idleState);
            this.addTransition(HelloRequestDoneStateEvent.class, responseState, idleState);
        }

        @Override
        public com.sollevel.statemachine.State getInitialState() {
            return idleState;
        }

        @Override
        public com.sollevel.statemachine.State getFinalState() {
            return finalState;
        }

        @Override
        public String getOwnerName() {
            return null;
        }
        /**
         * All five guards return true, so every listed event is accepted whenever a transition
         * exists for it.
         */
        private boolean canStartRequest(){
            return true;
        }
        private boolean canProcessResponse(){
            return true;
        }
        private boolean canFinishRequest(){
            return true;
        }
        private boolean canEnterPoll(){
            return true;
        }
        private boolean canRetry(){
            return true;
        }
        /**
         * Dispatches on the exact event class; any other class returns false.
         */
        @Override
        protected boolean onEvent(StateMachineEvent event){
            Class eventClass = event.getClass();
            if(eventClass.equals(HelloRequestEligibilityStateEvent.class)) {
                return canEnterPoll();
            } else if( eventClass.equals(HelloRequestStartStateEvent.class)) {
                return canStartRequest();
            } else if( eventClass.equals(HelloRequestProcessStateEvent.class)) {
                return canProcessResponse();
            } else if( eventClass.equals(HelloRequestDoneStateEvent.class)) {
                return canFinishRequest();
            } else if( eventClass.equals(HelloRequestRetryStateEvent.class)) {
                return canRetry();
            }

            return false;
        }
    }

    private class PollState extends BaseState {
        PollState(StateMachine stateMachine) {
            super(PollState.class.getName(), stateMachine);
        }

        @Override
        public void onEnter() {
            super.onEnter();
            CncLog.info(ownerName, PollState.class.getName() + ".onEnter");
            // A due poll starts a hello with no command and consumes one saved connection event.
            if( System.currentTimeMillis() > CncPreferences.getInstance(context).getNextCncHelloPollTimeInMs() ){
                postStartEvent("");
                if( !progressEvents.isEmpty() )
                    progressEvents.remove();
            }else{

                if( !lookUpQueue.isEmpty() ){
                    CncLog.info(ownerName,"Force look up queue is not empty. Need to start hello request");
                    try {
                        // Only one command is taken; the others stay queued and are answered after
                        // the acknowledgement or when the request fails.
                        String command = lookUpQueue.take();
                        postStartEvent(command);
                    } catch (InterruptedException e) {
                        CncLog.error(ownerName,e.getMessage());
                    }
                }else {
                    CncLog.info(ownerName,"Not eligible to say hello as current time is less than next cnc poll time");
                    postDoneEvent();
                }
            }
        }

        @Override
        public void onExit() {
            super.onExit();
            CncLog.info(ownerName, PollState.class.getName() + ".onExit");
        }
    }

    /**
     * Sends the hello, either directly or after a cellular network is delivered. The lock guards
     * timer and timerTask, which the timer thread also uses.
     */
    private class RequestState extends BaseState implements NetworkAvailableListener{
        private boolean hasCommand;
        private NetworkTimeoutTask timerTask;
        private Timer timer;
        private String command;
        private final Object lock = new Object();
        RequestState(StateMachine stateMachine) {
            super(RequestState.class.getName(), stateMachine);
        }
        /**
         * Flushes finished job results before the hello, so their acknowledgement uses the
         * previous hello's token and message id.
         */
        private void queueJobs( ){
            if(jobManager.getCompletedJobs().size() > 0) {
                jobCompletions.addAll(jobManager.getCompletedJobs());
                flushJobCompletions();
            }
        }
        /**
         * Called after a failed hello. Every queued look-up and the current command are answered
         * job_not_available. Example: no command and one saved CONNECTED event gives retry (back
         * to poll); a command or no saved event gives done (to idle).
         */
        private void finishRequest(){
            boolean needForceHelloRetry = false;
            if( !lookUpQueue.isEmpty() ) {
                while (!lookUpQueue.isEmpty()) {
                    try {
                        String match = lookUpQueue.take();
                        broadcastJobNotAvailable(match);
                    } catch (InterruptedException e) {
                        CncLog.error(ownerName, e.getMessage());
                    }
                }
            }
            if( !TextUtil.isNullOrEmpty( command ) ){
                needForceHelloRetry = true;
                broadcastJobNotAvailable(command);
            }
            if( !progressEvents.isEmpty() && !needForceHelloRetry ){
                postRetryEvent();
            }else{
                postDoneEvent();
            }
        }
        /**
         * Only a 200 for request id 20 moves to the response state; any other response ends the
         * request and may upload logs.
         */
        private void handleResponse( int reqId, HttpResponse2 rsp ){
            if( reqId == 20 &&
                rsp.getResponseCode() == 200 ){
                postProcessEvent(reqId,rsp,command);
            }else{
                CncLog.info(ownerName,"Failed to get http response. Http error code:",rsp.getResponseCode());
                finishRequest();
                handleFailedResponse(rsp);
            }
        }

        /**
         * Clears timerTask as well as the timer, so startTimer can create a fresh one.
         */
        void cancelTimer(){
            synchronized (lock) {
                if (timer != null) {
                    CncLog.info(ownerName, "Resetting timer");
                    timerTask = null;
                    timer.cancel();
                    timer.purge();
                    timer = null;
                }
            }
        }
        /**
         * Returns true only when a hello was sent over a bound cellular network or the timeout was
         * started. Otherwise returns false so the caller sends over the current connection.
         */
        private boolean tryNetworkRequest(){
            // Requesting a specific transport is used only on Lollipop or later; older versions
            // fall back to the current connection.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                final NetworkTransportHelper.RequestStatus status = NetworkTransport.getInstance(context).requestNetwork(TransportNetwork.TRANSPORT_NETWORK_CELLULAR, this);
                if (status == NetworkTransportHelper.RequestStatus.AVAILABLE) {
                    // An AVAILABLE status without a transport network falls through to false.
                    if( NetworkTransport.getInstance(context).getTransportNetwork() != null ){
                        CncLog.info(ownerName,"Transport Available. Sending request through mobile data");
                        sendHello(hasCommand);
                        return true;
                    }
                } else if (status == NetworkTransportHelper.RequestStatus.REQUESTED) {
                    CncLog.info(ownerName,"Requesting transport through mobile data");
                    // The hello is sent later by OnNetworkAvailable, or the timeout ends the
                    // request after five seconds.
                    startTimer();
                    return true;
                }
                return false;
            }else{
                return false;
            }
        }
        /**
         * When hellos are blocked or the response is null, a done event returns the machine to
         * idle with no look-ups answered here.
         */
        private void sendHello(boolean isForceLookup){

            if ( canSayHello() ) {
                HttpResponse2 rsp = requestSender.sendHelloMessage(isForceLookup);
                if (rsp != null) {
                    handleResponse(rsp.getRequestId(), rsp);
                    return;
                }
                CncLog.info(ownerName, "Hello response is null.");
            }
            postDoneEvent();
        }
        /**
         * A timer that is still waiting keeps it from being restarted; one that has already fired
         * is replaced.
         */
        private void startTimer(){

            //Only one timer request is required at a time
            if( timerTask != null ){
                if (timerTask.isTimerQueued())
                    return;
            }
            cancelTimer();
            synchronized (lock) {
                CncLog.info(ownerName, "Timer Started");
                timer = new Timer();
                timerTask = new NetworkTimeoutTask();
                timer.schedule(timerTask, 5000);
            }

        }
        /**
         * hasCommand is reset on each entry and set only for a non-empty command in the start
         * payload.
         */
        @Override
        public void onEnter() {
            super.onEnter();
            hasCommand = false;

            Payload payload = super.getPayload();
            if( payload != null && payload instanceof CommandPayload  ){
                command = ((CommandPayload) payload).getCommand();
                if( !TextUtil.isNullOrEmpty(command) ){
                    hasCommand = true;
                }
            }

            boolean useMobileData = false;
            ConnectionManager connManager = ConnectionManager.getInstance(context);
            // Cellular transport is tried only when MDS is connected and associated.
            boolean isMdsActiveLink = connManager.isMdsConnected() && connManager.isAssociated();

            if( isMdsActiveLink ){
                // request is made through mobile data when the platform supports it
                useMobileData = tryNetworkRequest();
            }
            // send over the current connection when mobile data is not used
            if( !useMobileData ){
                queueJobs();
                sendHello(hasCommand);
            }
        }

        @Override
        public void onExit() {
            super.onExit();
            CncLog.info(ownerName, RequestState.class.getName() + ".onExit");
        }

        /**
         * Called once the requested cellular network is delivered; the timeout is cancelled first
         * so it cannot also end this request.
         */
        @Override
        public void OnNetworkAvailable(Network network) {
            cancelTimer();
            queueJobs();
            sendHello(hasCommand);
        }
    }

    /**
     * Handles a successful hello and sends the message acknowledgement; every path ends with a
     * done event.
     */
    private class ResponseState extends BaseState {
        private String command;

        ResponseState(StateMachine stateMachine) {
            super(ResponseState.class.getName(), stateMachine);
        }

        /**
         * A 200 for request id 21 dispatches jobs and checks the queued look-ups; otherwise all
         * pending look-ups are answered job_not_available and logs may be uploaded.
         */
        private void handleResponse( int reqId, HttpResponse2 rsp ){

            if( reqId == 21 &&
                rsp.getResponseCode() == 200 ){
                CncMediator.this.handleResponse(reqId,rsp,command);
            }else{
                CncLog.info(ownerName,"Failed to get http response. Http error code:",rsp.getResponseCode());
                flushPendingCommands(command);
                handleFailedResponse(rsp);
            }

            postDoneEvent();
        }

        @Override
        public void onEnter() {
            super.onEnter();
            CncLog.info(ownerName, ResponseState.class.getName() + ".onEnter");
            boolean hasCommand = false;
            Payload payload = super.getPayload();
            if (payload != null && payload instanceof HelloResponsePayload) {

                HelloResponsePayload responsePayload = (HelloResponsePayload) payload;
                command = responsePayload.getCommand();
                if( !TextUtil.isNullOrEmpty(command)){
                    hasCommand = true;
                }
                // Stores the hello, its message id, poll time and token before the acknowledgement
                // reads lastHelloResponse.
                CncMediator.this.handleResponse(responsePayload.getRequestId(),responsePayload.getResponse(),responsePayload.getCommand());


                // If this hello failed to parse but an earlier one is stored, the acknowledgement
                // is sent with the earlier token and message id.
                HelloResponseInfo rspInfo = lastHelloResponse.get();

                // If the hello could not be parsed and no earlier response is stored, pending
                // look-ups are answered and a done event returns the machine to idle.
                if (rspInfo != null) {
                    // hasCommand tells the server whether this hello served a forced look-up.
                    HttpResponse2 rsp = requestSender.sendAckMessage(rspInfo.getCncToken(), rspInfo.getMessageId(),null, MessageKind.message, hasCommand);
                    if( rsp != null )
                    handleResponse(rsp.getRequestId(),rsp);
                    else
                        postDoneEvent();
                } else {
                    flushPendingCommands(command);
                    postDoneEvent();
                }

            }
        }

        @Override
        public void onExit() {
            super.onExit();
            CncLog.info(ownerName, ResponseState.class.getName() + ".onExit");
        }
    }
    /**
     * Reported as the final state but used in no transition.
     */
    class FinalState extends BaseState {

        FinalState(StateMachine stateMachine) {
            super(FinalState.class.getName(), stateMachine);
        }
    }

    private class HelloRequestEligibilityStateEvent extends StateMachineEvent {
        HelloRequestEligibilityStateEvent() {
            super(HelloRequestEligibilityStateEvent.class.getName());
        }
    }
    /**
     * The command, possibly empty, travels to the request state inside a CommandPayload.
     */
    private class HelloRequestStartStateEvent extends StateMachineEvent {
        HelloRequestStartStateEvent(String command) {
            super(HelloRequestStartStateEvent.class.getName());
            payload = new CommandPayload(command);
        }
    }

    /**
     * Carries the hello response and its command so the response state can process them.
     */
    private class HelloRequestProcessStateEvent extends StateMachineEvent {
        HelloRequestProcessStateEvent(int requestId,HttpResponse2 rsp,String command ) {
            super(HelloRequestProcessStateEvent.class.getName());
            payload = new HelloResponsePayload(requestId, rsp,command);
        }
    }

    private class HelloRequestDoneStateEvent extends StateMachineEvent {
        HelloRequestDoneStateEvent() {
            super(HelloRequestDoneStateEvent.class.getName());
        }
    }
    private class HelloRequestRetryStateEvent extends StateMachineEvent {
        HelloRequestRetryStateEvent() {
            super(HelloRequestRetryStateEvent.class.getName());
        }
    }

    /**
     * Hello response, request id and command handed from the request state to the response state.
     */
    private class HelloResponsePayload extends  Payload{
        private int requestId;
        private HttpResponse2 response;
        private String command;
        private HelloResponsePayload( int request, HttpResponse2 responseObj,String command ){
            this.requestId = request;
            this.response = responseObj;
            this.command = command;
        }

        private String getCommand(){
            return command;
        }

        private int getRequestId(){
            return requestId;
        }

        private HttpResponse2 getResponse(){
            return response;
        }
    }

    private class CommandPayload extends Payload{
        private String command;
        private CommandPayload( String command ){
            this.command  = command;
        }
        private String getCommand(){
            return command;
        }
    }
    private void postEligibilityEvent(){

        HelloRequestEligibilityStateEvent event = new  HelloRequestEligibilityStateEvent();
        stateMachine.postEvent(event);
    }

    /**
     * Done has transitions from poll, request and response, all to idle.
     */
    private void postDoneEvent(){

        HelloRequestDoneStateEvent doneEvent = new  HelloRequestDoneStateEvent();
        stateMachine.postEvent(doneEvent);
    }

    private void postProcessEvent(int requestId,HttpResponse2 rsp,String command){

        HelloRequestProcessStateEvent startEvent = new HelloRequestProcessStateEvent(requestId, rsp,command);
        stateMachine.postEvent(startEvent);
    }

    private void postStartEvent(String command){

        HelloRequestStartStateEvent startEvent = new HelloRequestStartStateEvent(command);
        stateMachine.postEvent(startEvent);
    }
    /**
     * Retry moves request back to poll, where the poll time and look-up queue are checked again.
     */
    private void postRetryEvent(){
        HelloRequestRetryStateEvent retryEvent = new HelloRequestRetryStateEvent();
        stateMachine.postEvent(retryEvent);
    }

    private void scheduleHelloPoll( long cncHelloPeriod, long cncPollTime ){
        CncHelloScheduler.schedule(cncHelloPeriod,cncPollTime,context);
    }

    /**
     * Answers the given look-up, if any, and all queued look-ups with job_not_available. The
     * queue is polled, so a look-up taken meanwhile by another thread is not waited for.
     */
    private void flushPendingCommands( String command ){
        if( !TextUtil.isNullOrEmpty(command) ){
            broadcastJobNotAvailable(command);
        }
        String match;
        // poll returns null on an empty queue, which ends the loop.
        while ((match = lookUpQueue.poll()) != null) {
            broadcastJobNotAvailable(match);
        }
    }

    /**
     * The event has no job, only the type and the command, so listeners learn that the look-up
     * found nothing.
     */
    private void broadcastJobNotAvailable( String command ){
        OMCncJobEvent event = new OMCncJobEvent(null,
                OMCncJobEvent.CncJobEventType.job_not_available,command);

        EventCenter.getInstance().broadcast(event);
    }
    /**
     * Returns looking true whenever hellos are allowed. A running hello only queues the command;
     * an idle machine goes straight to the request state, skipping the poll-time check. A missing
     * job is later reported by a job_not_available broadcast.
     */
    private JobLookUpResult forceHello( String command ){
        if( canSayHello() ){
            CncLog.info(TAG,"Initiating force look up hello for command",command);

            if( isHelloInProgress() ){
                CncLog.info(TAG, "Hello is already in progress state.Adding to the queue.");

                lookUpQueue.add(command);
                return new JobLookUpResult(true,null);
            }else{

                CncLog.info(TAG,"force hello request started");
                postStartEvent(command);
                return new JobLookUpResult(true,null);
            }
        }
        return new JobLookUpResult(false,null);
    }
    /**
     * The sequencer's current jobs are searched first; a hit returns the job with looking false,
     * and a miss goes to the network only when isForce is set.
     */
    private JobLookUpResult lookUpJob( String  command, boolean isForce ){

        CncJob job = jobManager.findJobByCommand(command);
        if( job != null ){
            return new JobLookUpResult(false,job);
        }else if( isForce ) {
           return lookUpWithNetwork(command);
        }else{
            CncLog.info(TAG, "job not found in the current job list.Need to say force hello");
            return new JobLookUpResult(false,null);
        }
    }
    /**
     * Only an app initialization during first launch blocks hellos. Any DataEvent lifts the block
     * and starts a hello with no command.
     */
    private void handleInitialization(boolean isFromSdk){
        if( !isFromSdk ) {
            if (ApplicationPrefs.getInstance(context).isFirstLaunch()) {
                canSayHello = false;
                CncLog.info(TAG,"First Launch not Completed. canSayHello = false");
                firstLaunchListener = new TypedEventListener<DataEvent>(DataEvent.class) {
                    @Override
                    public void onEvent(DataEvent event) {
                        CncLog.info(TAG,"First Launch Completed. canSayHello = true");
                        canSayHello = true;
                        postStartEvent("");
                    }
                };
                EventManager.getInstance().attachListener(firstLaunchListener);
            }else{
                CncLog.info(TAG,"Initialization is from App. canSayHello = true");
            }
        }else{
            CncLog.info(TAG,"Initialization is from sdk. canSayHello = true");
        }
    }
    /**
     * Three outcomes occur: a job found locally (not looking), a hello started or queued (looking,
     * no job), or nothing (neither).
     */
    private class JobLookUpResult implements LookUpResult{

        private CncJob job;
        private boolean looking;
        private JobLookUpResult( boolean looking, CncJob job ){
            this.looking = looking;
            this.job = job;
        }
        @Override
        public CncJob getLookUpJob(){
            return job;
        }

        @Override
        public boolean isLooking(){
            return looking;
        }
    }

    private class ConnectionProgressListener extends OMEventReceiver<OMConnectionProgressEvent>
    {
        @Override
        public void onEvent(OMConnectionProgressEvent omConnectionProgressEvent)
        {
            if(omConnectionProgressEvent != null)
            {
                onConnectionProgress(omConnectionProgressEvent);
            }
        }
    }

    /**
     * Synchronized on the mediator, the same monitor flushJobCompletions holds. Results are sent
     * at once only when the machine is idle; otherwise they wait for the next flush, such as
     * queueJobs at the start of a request.
     */
    @Override
    public void onJobCompletion(ArrayList<JobResult> jobResults)
    {
        synchronized (CncMediator.this){

            if (jobResults.size() > 0 ){

                jobCompletions.addAll(jobResults);

                if( !isHelloInProgress() ){

                    flushJobCompletions();
                }
            }
        }
    }

    /**
     * Each JobResult is serialized with Gson and parsed back into a JsonObject for the array. An
     * empty array sends nothing.
     */
    private synchronized void flushJobCompletions() {

        JsonArray jobResultsArray = new JsonArray();

        try {
            while (!jobCompletions.isEmpty()) {
                final JobResult jobResult = jobCompletions.take();

                String jobResultJsonString = new Gson().toJson(jobResult);
                JsonParser jsonParser = new JsonParser();
                JsonObject jobResultJsonObject = jsonParser.parse(jobResultJsonString).getAsJsonObject();
                jobResultsArray.add(jobResultJsonObject);
            }
        } catch (InterruptedException e) {
            CncLog.error(TAG, e.getMessage());
        }

        if (jobResultsArray.size() > 0) {
            HelloResponseInfo helloResponseInfo = lastHelloResponse.get();
            if (helloResponseInfo != null) {
                sendJobAcknowledgement(helloResponseInfo.getCncToken(), helloResponseInfo.getMessageId(), jobResultsArray);
            } else {
                String cncToken = CncPreferences.getInstance(context).getCncToken();
                sendJobAcknowledgement(TextUtil.isNullOrEmpty(cncToken)?
                                                    JobPreferences.getInstance(context).getLastSavedCncToken():cncToken,
                                        JobPreferences.getInstance(context).getLastMessageId(),
                                                    jobResultsArray);
            }
        }
    }
    /**
     * "update-on-sw-upgrade" always forces a hello without a network check. The two user-initiated
     * commands skip the local job list and need a network. Any other command uses lookUpJob.
     */
    @Override
    public JobLookUpResult performJobLookUp(String command, boolean isForce)
    {
        JobLookUpResult lookUpResult = null;
        if( !TextUtil.isNullOrEmpty(command) ){
            CncLog.info(TAG,"Performing job look up for:",command);
            switch (command) {
                case "update-on-sw-upgrade":
                    lookUpResult = forceHello(command);
                    break;
                case "user-initiated-update":
                case "user-initiated-entitlement-update":
                    lookUpResult = lookUpWithNetwork(command);
                    break;
                default:
                    lookUpResult = lookUpJob(command, isForce);
            }
        }else{
            CncLog.info(TAG,"Look up command is empty");
            lookUpResult = new JobLookUpResult(false,null);
        }
        return lookUpResult;
    }

    /**
     * Saves the cncToken received in the /cnc/hello response.
     *
     * @param cncToken the cncToken received in the /cnc/hello response.
     */
    private void saveCncToken( String cncToken )
    {
        CncPreferences.getInstance(context).setCncToken(cncToken);
    }

    /**
     * Logs are uploaded only for codes 400 through 511 inclusive; example: 503 in activation state
     * 3 uploads with device state "inactive" and code "503", while 302 uploads nothing.
     */
    private void handleFailedResponse(HttpResponse2 rsp){

        if (rsp.getResponseCode() >= 400 &&
                rsp.getResponseCode() <= 511) {
            CncLog.info(TAG,"uploading logs as cnc request has failed");
            String logs = rsp.getResponseBody();

            int activationState = ApplicationPrefs.getInstance(context).getAppActivatedState();
            String deviceState;
            if (activationState == 2) {
                deviceState = "active";
            } else if (activationState == 3) {
                deviceState = "inactive";
            } else {
                deviceState = "unactive";
            }

            cncEventLogger.uploadLogs("REQUEST_FAILED", logs, deviceState, String.valueOf(rsp.getResponseCode()));
        }
    }
    /**
     * Needs Wi-Fi or a non-roaming MDS link; it posts a start event directly, so the saved poll
     * time is not checked.
     */
    void periodicHello(){

        if( WifiUtil.getsInstance(context).isConnected() ||
                (MdsUtil.isMdsConnected(context) && !MdsUtil.isMdsRoaming(context) ) ){
            if( canSayHello() ) {
                CncLog.info(TAG, "Periodic Hello is triggered. canSayHello = true");
                postStartEvent("");
            }
            else{
                CncLog.info(TAG,"canSayHello = false.");
            }
        }
    }
}

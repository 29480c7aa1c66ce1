/*
 * Runs batches of DNS queries on a single event-driven thread and a shared pool of three workers.
 * sendDnsQuery posts an ApQueryEvent, and onEvent then runs runQueries on the runner thread.
 * runQueries wraps each ApQueryRequest in an ApQueryTask, submits it to the pool and polls once a
 * second for up to eight seconds. Each task sends its prepared query with retries and records the
 * answer and a finished flag. When the wait ends, whether or not every task has finished, the
 * batch and its start time go to ApQueryResponseProcessor.processResponses.
 */
package app.dns.themis;

import app.themis.AddressGroup;
import app.themis.DnsLookupHelper;
import app.themis.cellular.CellularNetworkRequest;
import app.util.Logger;
import app.util.StateMachineThread;
import app.util.TextUtil;

import com.cytaren.themis.dns.JniHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApQueryRunner extends StateMachineThread {
    private static String LOG_TAG = "OM.ThemisDns.APQueryRunner";
    /**
     * Total time budget per query, split across retryCount attempts. Both fields are public and
     * static, so a change applies to all later tasks.
     */
    public static int timeoutMs = 6000;
    public static int retryCount = 3;
    private static ApQueryRunner instance;
    /**
     * Shared by every batch; at most three queries run at once and the rest wait in the pool's
     * queue.
     */
    private static final ExecutorService executor =
            Executors.newFixedThreadPool(3);

    class ApQueryEvent extends Event {
        public final List<ApQueryRequest> requests;
        public final ApQueryResponseProcessor listener;

        public ApQueryEvent(
                List<ApQueryRequest> requests,
                ApQueryResponseProcessor listener) {
            super("APQueryEvent");
            this.requests = requests;
            this.listener = listener;
        }
    };

    /**
     * The state-machine thread is started as soon as the single instance is built.
     */
    private ApQueryRunner() {
        super(LOG_TAG);
        super.start();
    }

    /**
     * Lazy singleton; synchronized so that concurrent first calls create only one runner.
     */
    public synchronized static ApQueryRunner getInstance() {
        if (instance == null) {
            instance = new ApQueryRunner();
        }
        return instance;
    }

    /**
     * Stops at the first task not yet finished; an empty list counts as done.
     */
    private boolean allDone(List<ApQueryTask> tasks) {
        boolean allDone = true;
        for (ApQueryTask t : tasks) {
            allDone &= t.isDone();
            if (!allDone) break;
        }
        return allDone;
    }

    private void runQueries(List<ApQueryRequest> requests,
                            ApQueryResponseProcessor listener)
    {
        List<ApQueryTask> tasks = new LinkedList<ApQueryTask>();
        // Taken before submission, so the recorded query time includes pool queueing and the wait
        // below.
        long t0 = System.currentTimeMillis();

        for (ApQueryRequest request : requests) {
            ApQueryTask task = new ApQueryTask(request);
            tasks.add(task);
            submitTask(task);
        }
        awaitTasks(tasks);

        Logger.verbose(LOG_TAG, "Wait over for all queries, initiating response processing...");
        listener.processResponses(tasks, t0);
    }

    /**
     * A task the pool rejects is only logged. It never sets finished, so awaitTasks waits its full
     * time.
     */
    private void submitTask(ApQueryTask task) {
        try {
            executor.submit(task);
        } catch (Exception exception) {
            Logger.error(LOG_TAG, exception.getMessage());
        }
    }

    /**
     * Checks only after each one-second sleep, so even fast batches wait at least a second. After
     * 8 sleeps, about 8 seconds, it returns with tasks possibly still running. An interrupt ends
     * the wait early.
     */
    private void awaitTasks(List<ApQueryTask> tasks) {
        int sleepCount = 0;
        while (sleepCount < 8) {
            try {
                Thread.sleep(1000);
                if (allDone(tasks)) break;
                Logger.verbose(LOG_TAG, "waitForWorkers sleepCount:", sleepCount );
            } catch (InterruptedException e) {
                Logger.error(LOG_TAG, e.getMessage());
                break;
            }
            ++sleepCount;
        }
    }

    static class ApQueryTask implements Callable<ApQueryRequest> {
        private boolean successful = false;
        /**
         * Written on a pool thread and read by the runner thread. The field is volatile.
         */
        private volatile boolean finished = false;
        private String response = new String();
        ApQueryRequest request;

        private ApQueryTask(ApQueryRequest request) {
            this.request = request;
        }

        private void runQuery() {
            if (request == null || request.query == null ||
                TextUtil.isNullOrEmpty(request.query.query)) {
                successful = false;
                Logger.info(LOG_TAG, "Query data not proper...");
                return;
            }

            JniHelper.PreparedQuery query = request.query;
            Logger.info(LOG_TAG,"accessPoints = ", Arrays.toString(
                                        request.accessPoints));

            StringBuilder responseBuilder = new StringBuilder();
            DnsLookupHelper dnsLookup = new DnsLookupHelper();
            // With the defaults the first attempt gets 6000/3 = 2000 ms. After failed attempt i
            // the next one gets 2000 + i*1000 - 500 ms, so 1500 ms and then 2500 ms, each after a
            // 500 ms pause.
            int timeout = timeoutMs/retryCount;
            for (int i = 0; i < retryCount; ++i) {
                // successful is assigned on every attempt, so it ends false when all retries fail.
                if ((successful = dnsLookup.sendDNSRequest(query.query, timeout, responseBuilder))) {
                    response = responseBuilder.toString();
                    break;
                }
                try {
                    Thread.sleep(500);
                    timeout = timeoutMs/retryCount + i * 1000 - 500;
                } catch (InterruptedException exception) {
                    Logger.error(LOG_TAG, exception.getMessage());
                }
            }
        }

        @Override
        public ApQueryRequest call() {
            try {
                runQuery();
            } catch (Exception exception){
                Logger.error(LOG_TAG, exception.getMessage());
            } finally {
                // Set in finally so that a task that throws still counts as done for allDone.
                finished = true;
            }
            return request;
        }

        public ArrayList<AddressGroup> getAPRequestList() {
            return request.apRequests;
        }

        public ArrayList<CellularNetworkRequest> getCNRequestList() {
            return request.cnRequests;
        }

        public JniHelper.ThemisMessageHeader getHeader() {
            return request.header;
        }
    
        public String getResponse() {
            return response;
        }

        public boolean isDone() {
            return finished;
        }

        /**
         * A success flag with an empty answer still counts as failed.
         */
        public boolean isSuccessful() {
            return successful && !TextUtil.isNullOrEmpty(response);
        }
    }

    static class ApQueryRequest {
        private final JniHelper.ThemisMessageHeader header;
        private final JniHelper.PreparedQuery query;
        private final JniHelper.AccessPoint[] accessPoints;

        ArrayList<AddressGroup> apRequests;
        ArrayList<CellularNetworkRequest> cnRequests;

        ApQueryRequest(JniHelper.ThemisMessageHeader header,
                                   JniHelper.PreparedQuery query,
                                   JniHelper.AccessPoint[] accessPoints,
                                   ArrayList<AddressGroup> apRequests,
                                   JniHelper.CellularNetwork[] cnNetworks,
                                   ArrayList<CellularNetworkRequest> cnRequests)
        {
            this.header = header;
            this.query = query;
            this.accessPoints = accessPoints;
            this.apRequests = apRequests;
            this.cnRequests = cnRequests;
        }
    }

    @Override
    protected void onEvent(Event event) {
        try {
            // Only an event whose class is exactly ApQueryEvent is handled; other events are
            // ignored.
            if (event != null && event.getClass().equals(ApQueryEvent.class)) {
                ApQueryEvent apQueryEvent = (ApQueryEvent) event;
                runQueries(apQueryEvent.requests, apQueryEvent.listener);
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "raised exception while processing event:", e.getMessage());
        }
    }

    /**
     * Returns true once the event is posted. The queries run later on the runner thread, and their
     * results reach the processor, not the caller.
     */
    public boolean sendDnsQuery(List<ApQueryRequest> requests,
                                ApQueryResponseProcessor processor)
    {
        try {
            postEvent(new ApQueryEvent(requests, processor));
            return true;
        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage());
        }
        return false;
    }
}

/*
 * Obtains and stores a shared key by running an elliptic-curve Diffie-Hellman exchange on curve
 * P-521 with a server, either over DNS through KeyExchanger or over HTTP with a JSON body.
 * Connectivity and provisioning events, or calls to initiateKeyExchange, choose a method and hand
 * it to generateThemisKey. That method starts a worker thread, checks for an existing key, takes
 * exchangeLock without waiting and runs the chosen exchange. Both paths put a fresh key pair into
 * the shared keyPair field, derive the secret from the server's public point in
 * computeSharedSecret, hash it with SHA-256 and save it with a caller id through ApplicationPrefs.
 * Each path also stores a due value derived from the server's ttml, which gates later attempts.
 */
package app.themis;

import android.content.Context;
import android.util.Base64;

import app.activation.ProvisionManager;
import app.backoff.BackOff;
import app.dns.themis.KeyExchanger;
import app.events.OMEventReceiver;
import app.events2.EventCenter;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.network.ConnectionManager;
import app.profile.ApplicationPrefs;
import app.profile.ConfigManager;
import app.util.ConnectConfig;
import app.util.Logger;
import app.util.NamedThread;
import app.util.TextUtil;

import com.sollevel.events.OMConnectivityEvent;
import com.sollevel.events.OMProvisionEvent;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.AsymmetricCipherKeyPair;
import org.spongycastle.crypto.params.ECPublicKeyParameters;

public class ThemisKeyExchanger
{
    /**
     * Static and set by the constructor, so it holds the context passed on the first getInstance
     * call; later contexts are ignored.
     */
    private static       Context              appContext;
    private static       ThemisKeyExchanger   instance;
    /**
     * Held by the worker thread for a whole exchange, so only one DNS or HTTP exchange runs at a
     * time. tryLock means a second attempt gives up instead of waiting.
     */
    ReentrantLock exchangeLock = new ReentrantLock();
    private EcdhKeyHelper           crypto;
    private BackOff                 backOff;
    /**
     * Replaced by a new P-521 pair at the start of each exchange. computeSharedSecret reads its
     * private half, so it must be set before a server reply is processed.
     */
    private AsymmetricCipherKeyPair keyPair            = null;
    /**
     * Set when an exchange starts and used with callEndTime only to log the duration.
     */
    private long               callStartTime;
    private long               callEndTime;
    private ProvisionListener       provisionListener;
    private final ConnectivityListener connectivityListener;

    //<editor-fold desc="Singleton pattern">

    private ThemisKeyExchanger(Context context)
    {
        appContext = context;
        crypto = EcdhKeyHelper.getInstance();
        connectivityListener = new ConnectivityListener();
        backOff = new BackOff();
        provisionListener = new ProvisionListener();
        // Runs after the listener fields are assigned, so the event center never receives a null
        // listener.
        subscribeToEvents();
    }

    /**
     * Synchronized so concurrent first calls create only one instance and subscribe its listeners
     * once.
     */
    public static synchronized ThemisKeyExchanger getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new ThemisKeyExchanger(context);
        }
        return instance;
    }
    //</editor-fold>

    private void onConnectivityChanged(OMConnectivityEvent connectivityEvent)
    {
        // Does nothing unless the stored activated state equals 2, the same check the provision
        // listener makes.
        if (ApplicationPrefs.getInstance(appContext).getAppActivatedState() != 2)
        {
            return;
        }
        KeyExchangeMethod method = null;
        // ONLINE chooses HTTP and CONNECTED chooses DNS, each only when no key is stored. Every
        // other state, or a key already present, returns without starting a thread.
        switch (connectivityEvent.getConnectionState())
        {
            case ONLINE:
                Logger.v("OM.ThemisEcdhKeyExchanger", "Received online event...");
                if (!hasThemisKey())
                {
                    method = KeyExchangeMethod.HTTP;
                    break;
                }
                else
                    return;
            case CONNECTED:
                Logger.v("OM.ThemisEcdhKeyExchanger", "Received associated/connected event...");
                if (!hasThemisKey())
                {
                    method = KeyExchangeMethod.DNS;
                    break;
                }
                else
                    return;
            default:
                return;
        }
        generateThemisKey(method);
    }

    private void runExchange(KeyExchangeMethod method)
    {
        // Any other value, including null, runs nothing.
        if (method == KeyExchangeMethod.DNS)
        {
            exchangeKeysOverDns();
        }
        else if (method == KeyExchangeMethod.HTTP)
        {
            exchangeKeysOverHttp();
        }
    }

    private void exchangeKeysOverDns()
    {
        boolean isThresholdReached = false;

        try
        {
            ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
            callStartTime = System.currentTimeMillis();

            long ttml = prefs.getThemisTtml("ThemisDnsKeyExchangeTtml");

            // Skips when the stored due value says it is too early or when back-off is active. The
            // last-call times are recorded only after this check passes, so a skipped attempt
            // leaves them unchanged.
            if (!ThemisUtils.isExchangeDue(callStartTime, 0, ttml) || backOff.isBackOffActive())
            {
                Logger.i("OM.ThemisEcdhKeyExchanger", "Key exchange not performed.... as do not " +
                        "call seconds not over..");
                return;
            }

            Logger.i("OM.ThemisEcdhKeyExchanger", "performing ECDH Exchange over DNS");
            prefs.setThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime", callStartTime);
            backOff.setLastCallTime(callStartTime);

            Logger.d("TAG", String.format("=========ECDHExchangeOverDNS:Start  operation at %d ms=========",
                    callStartTime));

            // A fresh pair for every attempt: the public point goes to the server and the private
            // half stays in keyPair for computeSharedSecret.
            keyPair = crypto.generateKeyPair("P-521");

            KeyExchanger keyExchanger = new KeyExchanger();
            keyExchanger.performKeyExchange(appContext,
                    (ECPublicKeyParameters) keyPair.getPublic());

            if (keyExchanger.isSuccessful())
            {
                String serverX = keyExchanger.getPublicKeyX();
                String serverY = keyExchanger.getPublicKeyY();

                Logger.d("OM.ThemisEcdhKeyExchanger", "serverX Len: ", String.valueOf(serverX.length()),
                        " serverY Len: ", String.valueOf(serverY.length()));

                // Arguments go in as Y then X, matching the parameter order of
                // computeSharedSecret.
                byte[] result = computeSharedSecret(serverY, serverX);

                if (result != null)
                {
                    Logger.i("OM.ThemisEcdhKeyExchanger", "Successfully derived themis key");

                    ThemisKey key = null;
                    // The stored key is the hex of the SHA-256 digest, paired with the caller id
                    // that KeyExchanger returns.
                    String keyValue = EcdhKeyHelper.toHex(result);
                    String uuid = keyExchanger.getCallerId();

                    key = new ThemisKey(keyValue, uuid);

                    storeThemisKey(key);
                    // Only a stored key resets back-off; a failed derivation counts toward the
                    // threshold instead.
                    backOff.resetBackOff();
                }
                else
                {
                    isThresholdReached = backOff.isThresholdReached(5);
                    Logger.i("OM.ThemisEcdhKeyExchanger", "Could not derive themis key," +
                            "something went wrong..");
                }
                //In DNS, ttml is received in seconds
                ttml = keyExchanger.getTtml();
                // A ttml of 0 is stored as 0. A positive ttml is turned into milliseconds and
                // added to the last call time: a last call at 1,000,000 ms with ttml 30 gives
                // 1,030,000. A negative ttml leaves the stored value unchanged.
                if (ttml == 0)
                {
                    prefs.setThemisTtml("ThemisDnsKeyExchangeTtml", ttml * 1000);
                }
                else if (ttml > 0)
                {
                    long lastCallTime = prefs.getThemisLastCallTime("ThemisDnsKeyExchangeLastCallTime");
                    prefs.setThemisTtml("ThemisDnsKeyExchangeTtml",
                            lastCallTime + (ttml * 1000));
                }

            }
            else
            {
                // An unsuccessful exchange also counts toward the threshold of 5, and ttml is not
                // updated in this case.
                isThresholdReached = backOff.isThresholdReached(5);

            }

            // Back-off starts only when isThresholdReached(5) returned true on this attempt.
            if (isThresholdReached)
            {
                Logger.i("OM.Backoff", "General back off started for DNS Key Exchanges");
                backOff.startBackOff(false);
            }

            callEndTime = System.currentTimeMillis();

            Logger.i("OM.ThemisEcdhKeyExchanger", "Key exchange attempt ended after ",
                    String.valueOf(callEndTime - callStartTime), "ms");

        }
        catch (Exception e)
        {
            // Any exception is only logged; the worker's finally block still releases the lock.
            Logger.e("OM.ThemisEcdhKeyExchanger", e.getMessage());
        }
    }

    private void exchangeKeysOverHttp()
    {
        try
        {
            callStartTime = System.currentTimeMillis();

            long ttml = ApplicationPrefs.getInstance(appContext)
                    .getThemisTtml("ThemisRestKeyExchangeTtml");
            // Unlike the DNS path, this path has no back-off check: only the stored due value
            // gates it.
            if (ThemisUtils.isExchangeDue(callStartTime, 0, ttml))
            {
                Logger.i("OM.ThemisEcdhKeyExchanger", "performing ECDH Exchange over HTTP");
                ApplicationPrefs.getInstance(appContext)
                        .setThemisLastCallTime("ThemisRestKeyExchangeLastCallTime", callStartTime);

                Logger.d("TAG", String.format("=========ECDHExchangeOverHTTP:Start operation at %d ms=========",
                        callStartTime));

                keyPair = crypto.generateKeyPair("P-521");

                // Sends the request and processes the reply on this thread, so any key is stored
                // before the worker releases the lock.
                sendHttpExchangeKeys((ECPublicKeyParameters) keyPair.getPublic());
            }
        }
        catch (Exception e)
        {
            Logger.e("OM.ThemisEcdhKeyExchanger", e.getMessage());
        }
    }

    private KeyExchangeResponse parseServerResponse(String responsePayload)
    {
        KeyExchangeResponse exchangeStatus = null;
        try
        {

            // Each field is set only when its key is present, so a missing kx, ky or id leaves
            // null and a missing ttml leaves 0.
            exchangeStatus = new KeyExchangeResponse();
            JSONObject jObject = new JSONObject(responsePayload);
            if (jObject.has("kx"))
            {
                exchangeStatus.keyX = jObject.getString("kx");
            }
            if (jObject.has("ky"))
            {
                exchangeStatus.keyY = jObject.getString("ky");
            }
            if (jObject.has("id"))
            {
                exchangeStatus.id = jObject.getString("id");
            }
            if (jObject.has("cid"))
            {
                String cid = jObject.getString("cid");
            }
            if (jObject.has("ttml"))
            {
                // The server's ttml is multiplied by 60, so 5 becomes 300; processServerResponse
                // later multiplies this by 1000.
                exchangeStatus.ttmlMinutes = (jObject.getInt("ttml") *
                        60);
            }

            return exchangeStatus;
        }
        catch (JSONException e)
        {
            Logger.e("OM.ThemisEcdhKeyExchanger", e.getMessage());
        }
        catch (Exception ex)
        {
            Logger.e("OM.ThemisEcdhKeyExchanger", ex.getMessage());
        }

        // Reached only after a logged exception; callers treat null as no usable reply.
        return null;
    }

    private void processServerResponse(String messageBody)
    {
        try
        {
            if (messageBody != null && messageBody.length() > 0)
            {

                KeyExchangeResponse serverResponse = parseServerResponse(messageBody);

                if (serverResponse == null)
                {
                    return;
                }

                // An empty or missing id skips key derivation and leaves the stored ttml value
                // untouched.
                if (!TextUtil.isNullOrEmpty(serverResponse.id))
                {
                    // kx and ky arrive as Base64 bytes and are turned into hex, the same form the
                    // DNS path gets from KeyExchanger.
                    byte[] keyX = Base64.decode(serverResponse.keyX, Base64
                            .NO_WRAP);
                    byte[] keyY = Base64.decode(serverResponse.keyY, Base64
                            .NO_WRAP);

                    String serverX = EcdhKeyHelper.toHex(keyX);
                    String serverY = EcdhKeyHelper.toHex(keyY);

                    Logger.d("OM.ThemisEcdhKeyExchanger", "serverX Len: ", String.valueOf(serverX.length()),
                            " serverY Len: ", String.valueOf(serverY.length()));

                    byte[] result = computeSharedSecret(serverY, serverX);

                    if (result != null)
                    {
                        Logger.i("OM.ThemisEcdhKeyExchanger", "Successfully derived themis key");

                        ThemisKey key = null;
                        String keyValue = EcdhKeyHelper.toHex(result);

                        byte[] uuid = Base64.decode(serverResponse.id, Base64
                                .NO_WRAP);
                        // The caller id is stored as the hex of the Base64-decoded id.
                        String uuidStr = EcdhKeyHelper.toHex(uuid);

                        key = new ThemisKey(keyValue, uuidStr);

                        storeThemisKey(key);
                    }
                    else
                    {
                        Logger.i("OM.ThemisEcdhKeyExchanger", "Could not derive themis key," +
                                "something went wrong..");
                    }
                    callEndTime = System.currentTimeMillis();
                    Logger.d("OM.ThemisEcdhKeyExchanger", "Key exchange attempt ended after ",
                            String.valueOf(callEndTime - callStartTime), "ms");

                    ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
                    // Unlike the DNS path, any nonzero value, negatives included, takes the else
                    // branch. With ttml 5 from the server, ttmlMinutes is 300 and the stored value
                    // is lastCallTime + 300,000.
                    if (serverResponse.ttmlMinutes == 0)
                    {
                        prefs.setThemisTtml("ThemisRestKeyExchangeTtml", serverResponse.ttmlMinutes * 1000);
                    }
                    else
                    {
                        long lastCallTime = prefs.getThemisLastCallTime("ThemisRestKeyExchangeLastCallTime");
                        prefs.setThemisTtml("ThemisRestKeyExchangeTtml",
                                lastCallTime + (serverResponse.ttmlMinutes * 1000));
                    }
                }
            }
            else
            {
                Logger.i("OM.ThemisEcdhKeyExchanger", "processServerResponse:Server response is null or empty");
            }
        }
        catch (Exception e)
        {
            Logger.d("OM.ThemisEcdhKeyExchanger", e.getMessage());
        }
    }


    /**
     * Throws InterruptedException if the thread is interrupted during the pause. Both callers
     * catch it, and the key is then not stored.
     */
    private void storeThemisKey(ThemisKey themisKey) throws InterruptedException
    {
        //wait 3 seconds before storing the key
        Thread.sleep(3000L);
        ApplicationPrefs.getInstance(appContext).setThemisKey(themisKey);

    }

    private boolean hasThemisKey()
    {
        // Any stored key counts; its content is not checked.
        ThemisKey themisKey = ApplicationPrefs.getInstance(appContext).getThemisKey();
        if (themisKey != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private void sendHttpExchangeKeys(ECPublicKeyParameters ecPublicKeyParams)
    {
        Logger.i("OM.ThemisEcdhKeyExchanger", "sendHttpExchangeKeysRequest");

        // BigInteger.toByteArray drops leading zero bytes and can add a sign byte, so coordinate
        // lengths vary before padTo66Bytes. 66 bytes is the full width of a P-521 coordinate.
        byte[] clientKeyX = ecPublicKeyParams.getQ().getX().toBigInteger().toByteArray();
        byte[] clientKeyY = ecPublicKeyParams.getQ().getY().toBigInteger().toByteArray();

        Logger.d("OM.ThemisEcdhKeyExchanger", "clientX len:", String.valueOf(clientKeyX.length),
                " clientY len:", String.valueOf(clientKeyY.length));


        clientKeyX = EcdhKeyHelper.padTo66Bytes(clientKeyX);
        clientKeyY = EcdhKeyHelper.padTo66Bytes(clientKeyY);

        String clientX = Base64.encodeToString(clientKeyX, Base64
                .NO_WRAP);
        String clientY = Base64.encodeToString(clientKeyY, Base64
                .NO_WRAP);

        byte[] callerId = new byte[]{0, 0, 0, 0, 0};
        byte[] cId = new byte[]{0, 0, 0, 0, 0};

        // id and cid are Base64 encodings of fixed five-byte arrays, sent alongside the key
        // coordinates.
        String id = Base64.encodeToString(callerId, Base64
                .NO_WRAP);
        String cid = Base64.encodeToString(cId, Base64
                .NO_WRAP);

        //prepare JSON body
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("kx", clientX);
            jsonObject.put("ky", clientY);
            jsonObject.put("id", id);
            jsonObject.put("cid", cid);

            // The configured key exchange URL is passed as the request path.
            String requestBody = ConfigManager.getInstance(appContext).getKronosEcdhKeyExchangeUrl();
            String jsonBody = jsonObject.toString();
            HttpExchange httpExchange = new HttpExchange(ConnectConfig.appName);

            httpExchange.getHttpClient().setContentType("application/json");
            // Uses request type 1 with the session enabled; processResponse reads the reply right
            // after this call returns.
            httpExchange.sendHttpRequest(requestBody, 1, jsonBody, true);
            httpExchange.processResponse();

        }
        catch (JSONException ex)
        {
            // Only JSONException is caught here; other exceptions reach the catch in
            // exchangeKeysOverHttp.
            Logger.e("OM.ThemisEcdhKeyExchanger", ex);
        }
    }

    private byte[] computeSharedSecret(String serverY, String serverX)
    {
        byte[] result = null;
        ECPublicKeyParameters serverKey = crypto.getServerPublicKey(
                serverX,
                serverY);

        // Uses the private half of the current keyPair, so this must run after generateKeyPair in
        // the same exchange.
        byte[] shared = crypto.doECDH(keyPair.getPrivate(), serverKey);
        //if the result size is not 66 bytes,
        // pad it and then do a sha256 on the same
        if (shared != null)
        {
            Logger.d("OM.ThemisEcdhKeyExchanger", "Result size:",
                    String.valueOf(shared.length));

            // Shorter results are padded before hashing, while a result of 66 bytes or more is
            // hashed as it is. A null result from doECDH makes the method return null.
            if (shared.length < 66)
            {
                shared = EcdhKeyHelper.padTo66Bytes(shared);
            }

            result = crypto.getSha256Digest(shared);
        }
        return result;
    }

    private void subscribeToEvents()
    {
        EventCenter.getInstance().subscribe(
                OMConnectivityEvent.class,
                connectivityListener);
        EventCenter.getInstance().subscribe(
                OMProvisionEvent.class,
                provisionListener);
    }

    public void generateThemisKey(final KeyExchangeMethod method)
    {
        try
        {
            // Each call starts a new thread, so the caller is not blocked by network work or by
            // the pause in storeThemisKey.
            NamedThread mThread = new NamedThread(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean gotlock = false;
                    try
                    {
                        Logger.i("OM.ThemisEcdhKeyExchanger", "performECDHExchange via " + method.toString());
                        ApplicationPrefs prefs = ApplicationPrefs.getInstance(appContext);
                        //Checking themis key
                        ThemisKey themisKey = prefs.getThemisKey();
                        // Checked again on the worker thread, because a key may have been stored
                        // between the caller's check and this thread starting.
                        if (themisKey != null)
                        {
                            Logger.i("OM.ThemisEcdhKeyExchanger", "Key already present..., exiting.");
                            return;
                        }
                        Logger.i("OM.ThemisEcdhKeyExchanger", "Trying to acquire key exchange lock");
                        // tryLock returns at once; if another exchange holds the lock, this
                        // attempt ends without running.
                        gotlock = exchangeLock.tryLock();
                        if (gotlock)
                        {
                            Logger.i("OM.ThemisEcdhKeyExchanger", "Acquired key exchange lock");
                            runExchange(method);

                        }
                        else
                        {
                            Logger.i("OM.ThemisEcdhKeyExchanger", "Failed to acquire key exchange lock");
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.e("OM.ThemisEcdhKeyExchanger", e.getMessage());
                    }
                    finally
                    {
                        // Unlocks only when this thread acquired the lock, since unlocking a
                        // ReentrantLock the thread does not hold throws
                        // IllegalMonitorStateException.
                        if (gotlock)
                        {
                            Logger.i("OM.ThemisEcdhKeyExchanger", "Unlocking key exchange lock");
                            exchangeLock.unlock();
                            Logger.i("OM.ThemisEcdhKeyExchanger", "Unlocked key exchange lock");
                        }
                    }
                }
            }, "OM.ThemisKeyExchange");
            mThread.start();
        }
        catch (Exception e)
        {
            Logger.e("OM.ThemisEcdhKeyExchanger", e.getMessage());
        }

    }

    public synchronized void initiateKeyExchange()
    {
        if (hasThemisKey())
        {
            //Key is present, ignore and return
            return;
        }
        ConnectionManager connectionManager = ConnectionManager.getInstance(appContext);
        KeyExchangeMethod method = null;
        // Association is checked first, so DNS is chosen whenever associated; HTTP is used only
        // when online but not associated.
        if (connectionManager.isAssociated())
        {
            method = KeyExchangeMethod.DNS;
        }
        else if (connectionManager.isOnline())
        {
            method = KeyExchangeMethod.HTTP;
        }
        else
        {
            //Not under any network, exit
            return;
        }

        generateThemisKey(method);
    }

    //Deletes the old themis key and exchanges a new one

    public synchronized void renewThemisKey()
    {
        //Delete the old themis key
        ApplicationPrefs.getInstance(appContext).deleteThemisKey();

        //Initiate exchanging themis keys afresh
        initiateKeyExchange();
    }

    /**
     * Selects which transport runExchange uses.
     */
    public enum KeyExchangeMethod
    {
        HTTP, DNS
    }

    private class ConnectivityListener extends OMEventReceiver<OMConnectivityEvent>
    {

        @Override
        public void onEvent(OMConnectivityEvent connectivityEvent)
        {
            // Null events are ignored; all others go to onConnectivityChanged.
            if (connectivityEvent != null)
                onConnectivityChanged(connectivityEvent);
        }

    }

    private class ProvisionListener extends OMEventReceiver<OMProvisionEvent>
    {

        @Override
        public void onEvent(OMProvisionEvent provisionEvent)
        {
            ProvisionManager.ProvisionState operationState =
                    provisionEvent.getOperationState();
            ProvisionManager.ProvisionResult result =
                    provisionEvent.getResult();
            boolean isStartUp = provisionEvent.isStartUp();

            // Only a completed, successful provisioning that did not come from start-up, with
            // activated state 2 and no stored key, starts an HTTP exchange.
            if (operationState == ProvisionManager.ProvisionState.PROVISION_COMPLETED &&
                    result == ProvisionManager.ProvisionResult.SUCCESS)
            {

                //Start only if not called from StartUp,
                // and onEvent state of the provisioning is activated
                if (!isStartUp && ApplicationPrefs.getInstance(appContext).getAppActivatedState
                        () == 2)
                {
                    if (!hasThemisKey())
                    {
                        Logger.i("OM.ThemisEcdhKeyExchanger", "Provision Completed, Perform Key " +
                                "exchanges through http");
                        generateThemisKey(KeyExchangeMethod.HTTP);
                    }
                }
            }
        }
    }


    private class HttpExchange implements HttpCallback
    {

        /**
         * Created with this object as its callback. httpInterfaceCallback is empty, so replies are
         * handled only through processResponse.
         */
        HttpInterface httpClient = null;

        public HttpExchange(String msgSource)
        {
            httpClient = new HttpInterface(this, msgSource);
        }

        public HttpInterface getHttpClient()
        {
            return httpClient;
        }

        public void sendHttpRequest(String requestPath, int requestType, String messageBody,
                boolean enableSession)
        {
            httpClient.sendHttpRequest(requestPath, requestType, messageBody, enableSession,
                    60);
        }

        @Override
        public void httpInterfaceCallback(HttpRequest httpResponse)
        {

        }

        public void processResponse()
        {
            int statusCode = httpClient.getStatusCode();
            // Any status other than 200 is logged and the body is ignored, leaving no key stored
            // and the HTTP due value unchanged.
            if (statusCode != 200)
            {
                Logger.e("OM.ThemisEcdhKeyExchanger", "Received HTTP status code: ",
                        String.valueOf(statusCode));
                return;
            }
            String messageBody = httpClient.getResponseData();
            processServerResponse(messageBody);
        }

    }
}

/*
 * Sends a device-service registration request to the configured URL and reports the outcome
 * through a callback. registerDSUsingAs reads the URL from ConfigManager, packs DSRegData into
 * JSON with getJSONObjectForDSReg and hands it to an inner request object. That object sends the
 * request through HttpInterface with an extra key header, then at once checks the status and
 * parses the reply. Set the callback with registerCallback before calling registerDSUsingAs,
 * because the reply is handled inside that call.
 */
package com.sollevel.auth.ixvirio;

import android.content.Context;

import app.core.ResourceIds;
import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.profile.ConfigManager;
import app.profile.DsRegisterResponseParser;
import app.util.ConnectConfig;
import app.util.TextUtil;

import com.sollevel.jsonlog.connection.ConnectionLog;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DSRegistrationHelper
{

    public interface DSRegistrationCallback
    {
        void onDSRegistrationCallback(boolean regState);
    }

    private DSRegistrationCallback callback;

    private class DSRegistrationRequest implements HttpCallback
    {

        HttpInterface httpRequest = null;
        final private String headerName = "X-OM-ACA-Key";
        /**
         * Read from the app resources when the request object is built, then sent as the
         * X-OM-ACA-Key header on this object's request.
         */
        final private String headerValue;

        public DSRegistrationRequest(String appName, Context context)
        {
            headerValue = context.getResources().getString(ResourceIds.aca_key_value);
            httpRequest = new HttpInterface(this, appName);
            httpRequest.setHeader(headerName, headerValue);
            httpRequest.setContentType("application/json");
            // The post body carries dsRegPassword, and logging of post data is turned off for this
            // request.
            httpRequest.setLogPostData(false);
        }

        private synchronized void parseResponse(String responseData)
        {
            String responseStatus;
            String responseErrCode;
            String responseMsg;

            DsRegisterResponseParser parser = new DsRegisterResponseParser();
            try
            {
            	ConnectionLog.i(TAG, responseData);
            	// The reply is read with the parser's readXML, and getBytes uses the platform
            	// default charset.
            	parser.readXML(new ByteArrayInputStream(responseData.getBytes()));
            	responseStatus  = parser.getResponseStatus();
            	responseMsg     = parser.getResponseErrMsg();
            	responseErrCode = parser.getResponseErrCode();

                ConnectionLog.i(TAG, "Response Data: Status=", responseStatus,
                							" Msg=", responseMsg,
                							" ,Code=", responseErrCode );

                boolean regState;
                // True only when both fields are non-empty, the status equals "OK" and the code
                // equals "0", ignoring case. For example, status "ok" with code "0" gives true,
                // and status "OK" with code "12" gives false. A parser exception skips the
                // callback entirely.
                regState = !TextUtil.isNullOrEmpty(responseErrCode)
                			&& !TextUtil.isNullOrEmpty(responseStatus)
                			&& (0 == responseStatus.compareToIgnoreCase("OK"))
                			&& (0 == responseErrCode.compareToIgnoreCase("0"));

                if (null != callback)
                {
                    callback.onDSRegistrationCallback(regState);
                }

            }
            catch (Exception e)
            {
            	ConnectionLog.e(TAG, e.getMessage());
            }
        }

        private void handleResponse(String response)
        {
        	try
        	{
                parseResponse(response);
			}
        	catch (Exception e)
        	{
        		ConnectionLog.e(TAG, e.getMessage());
			}
        }

        public void processResponse()
        {

            // A non-200 reply is only logged and the callback is not invoked, so no registration
            // state is reported.
            if (httpRequest.getStatusCode() == HttpURLConnection.HTTP_OK)
            {
                try {
                    String response = httpRequest.getResponseData();
                    handleResponse(response);
                } catch (SecurityException ex) {
                    ConnectionLog.e(TAG, String.format("SecurityException %s",
                            ex.getMessage()));
                }
                ConnectionLog.i(TAG, "Successfully processed response from Activation server");
            }
            else
            {
                ConnectionLog.i(TAG, "Failed to process response from Activation server");
            }
        }

        public void sendHttpRequest(String url, int method, String postdata, boolean enableCurFileCheck)
        {
        	ConnectionLog.v(TAG, "Sending DSReg Post Data");
            // processResponse reads the status code right after this returns, so the exchange must
            // be finished by then.
            httpRequest.sendHttpRequest(url, method, postdata, enableCurFileCheck, 20);
            processResponse();
        }

		/**
		 * Left empty, because replies are handled in processResponse after the send returns.
		 */
		@Override
		public void httpInterfaceCallback(HttpRequest httpResponse)
		{
		}

    }

    private static final String TAG = "OM.DSRegistrationHelper";

    public int registerDSUsingAs(Context context, DSRegData regData)
    {
        ConfigManager config =    ConfigManager.getInstance(context);
		String dsRegUrl = config.getDSRegistrationUrl();

		if (TextUtil.isNullOrEmpty(dsRegUrl))
		{
			ConnectionLog.e(TAG, "Invalid DSRegistration URL. registration aborted");
			// No request is built or sent, and the callback never fires.
			return -1;
		}
		
        ConnectionLog.i(TAG, "Registering DS");

        // DS Registration
        ConnectionLog.d(TAG, "Registration data:uuid=", regData.uuid, ",type=", regData.type,
        			"locale=", regData.locale, ",model=", regData.model );

        String args = getJSONObjectForDSReg(regData).toString();

        DSRegistrationRequest regRequest = new DSRegistrationRequest(ConnectConfig.appName, context);
        // processResponse runs inside this call, so for a 200 reply the callback has already run
        // before 1 is returned.
        regRequest.sendHttpRequest(dsRegUrl, 1, args, true);

        // 1 means only that the request was sent, not that registration succeeded. The result
        // comes through the callback.
        return 1; // indicates that the DS Registration request was sent
    }

    public void registerCallback(DSRegistrationCallback callback)
    {
        this.callback = callback;
    }
    /*
     * Pack the DSRegData into a JSONObject.
     * This is required for calling Registration API on the SMC activation server
     */
    public JSONObject getJSONObjectForDSReg(DSRegData regData)
    {
        JSONObject dsRegJObject = new JSONObject();

        try
        {
            dsRegJObject.put("dsRegType", regData.type);
            dsRegJObject.put("dsRegUuid", regData.uuid);
            // Only one key field is sent: dsRegEncKey when encKey is non-empty, otherwise dsRegKey
            // with the plain key.
            if (TextUtil.isNullOrEmpty(regData.encKey))
            	dsRegJObject.put("dsRegKey", regData.key);
            else
            	dsRegJObject.put("dsRegEncKey", regData.encKey);
            dsRegJObject.put("dsRegLocale", regData.locale);
            dsRegJObject.put("dsRegModel", regData.model);
            dsRegJObject.put("dsRegSig", regData.sig);
            dsRegJObject.put("dsRegCountryCode", regData.country);
            dsRegJObject.put("dsRegEmail", regData.emailId);
            dsRegJObject.put("dsRegPassword", regData.password);
        }
        catch (JSONException jEx)
        {
            // Fields put before the failure stay and later ones are missing, yet the partial
            // object is still returned and sent.
            ConnectionLog.e(TAG, "Exception:", jEx.getMessage());
        }

        return dsRegJObject;
    }

}

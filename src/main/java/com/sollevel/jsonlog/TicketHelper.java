/*
 * Turns a TicketInfo record into a JSON ticket request, posts it over HTTP and converts the reply
 * into a TicketResponse. submitTicket drives the flow: buildRequestJson gathers device and account
 * fields, and buildIssueJson adds a section chosen by the ticket's flow (connection, activation or
 * cnc). HttpTicketClient then sends the body and hands the status code and reply to parseResponse
 * or statusResponse. The Context given at construction supplies the appId for connection issues.
 * The nested metadata classes convert their fields to and from JSON, by hand for connection data
 * and through Gson for cnc and activation data.
 */
package com.sollevel.jsonlog;

import android.content.Context;

import app.http.HttpCallback;
import app.http.HttpInterface;
import app.http.HttpRequest;
import app.util.ConnectConfig;
import app.util.CoreUtil;
import app.util.Logger;
import app.util.TextUtil;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.cytaren.proguard.NonObfuscateable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketHelper
{
	private Context context;
		
	/**
	 * Holds the parsed server reply; which fields are filled depends on the status branch taken in
	 * parseResponse, and unfilled numbers stay 0 and unfilled strings stay null.
	 */
	static class TicketResponse
	{
		public int status;
		
		//200 OK
		long dncs;

		//201 Request ID
		String ticketId;
		String logCollectorUrl;
		long fileSize;
		String scheme;
		long expires;
		public String contentType;
		public String method;
		public String timeStamp;
		
		//400 Error or Not found
		public String errorCode;
		public String message;
		
		private String formatField(String name, String value)
		{
			return String.format("%s : %s", name, TextUtil.null2Empty(value));
		}

		/**
		 * Every field is printed whether it was filled or not, with nulls shown as empty text, so
		 * one format covers both success and error replies.
		 */
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Response[");
			sb.append(formatField("status", String.valueOf(status)));
			sb.append(", ");
			sb.append(formatField("ticketId", TextUtil.null2Empty(ticketId)));
			sb.append(", ");
			sb.append(formatField("logCollectorUrl", TextUtil.null2Empty(logCollectorUrl)));
			sb.append(", ");
			sb.append(formatField("fileSize", String.valueOf(fileSize)));
			sb.append(", ");
			sb.append(formatField("scheme", TextUtil.null2Empty(scheme)));
			sb.append(", ");
			sb.append(formatField("expires", String.valueOf(expires)));
			sb.append(", ");
			sb.append(formatField("contentType", TextUtil.null2Empty(contentType)));
			sb.append(", ");
			sb.append(formatField("method", TextUtil.null2Empty(method)));
			sb.append(", ");
			sb.append(formatField("timeStamp", TextUtil.null2Empty(timeStamp)));
			sb.append(", ");
			sb.append(formatField("errorCode", TextUtil.null2Empty(errorCode)));
			sb.append(", ");
			sb.append(formatField("message", TextUtil.null2Empty(message)));
			sb.append(", ");
			sb.append(formatField("dncs", String.valueOf(dncs)));
			sb.append("]");

			return sb.toString();
		}
	}

	/**
	 * Connection and authentication details for a connection issue; the top-level key is spelled
	 * Sessionid while each auth type uses sessionId, and toJson and parseJson keep those spellings
	 * so a value written by one is read back by the other.
	 */
	public static class ConnectionMetaInfo 
	{
		String type;
		String sessionId;
		public int connectionStatusCode;
		String method;
		static class AuthType
		{
			public String method;
			public int statusCode;
			public String sessionId;
		}
		List<AuthType> authTypes = new ArrayList<AuthType>();
		
		/**
		 * A zero connectionStatusCode is left out, and the auth object holding the types array is
		 * added only when at least one AuthType exists. On a JSONException the error is logged and
		 * the object built so far is returned.
		 */
		JSONObject toJson()
		{		
			JSONObject parentObj = new JSONObject();

			try {
				parentObj.put("type", type);
				parentObj.put("Sessionid", sessionId);

				if (connectionStatusCode != 0) {
					parentObj.put("connectionStatusCode", connectionStatusCode);
				}
				parentObj.put("method", method);
				
				JSONObject authObj = new JSONObject();
				JSONArray authTypesObj = new JSONArray();
				for (AuthType at : authTypes) {
					JSONObject atObj = new JSONObject();
					atObj.put("method", at.method);
					atObj.put("connectionStatusCode", at.statusCode);
					atObj.put("sessionId", at.sessionId);
					
					authTypesObj.put(atObj);
				}
				if (authTypesObj.length() > 0) {
					authObj.put("types", authTypesObj);
				}
			
				if (authObj.length() > 0) {
					parentObj.put("auth", authObj);
				}			
			} catch (JSONException e) {
				Logger.error("JsonMetaInfo", e.getMessage());
			}

			return parentObj;
		}

		/**
		 * Unknown keys are ignored, and inside auth only types is read. Each type entry needs
		 * method, connectionStatusCode and sessionId; if one is missing, the error is logged and
		 * the info comes back with whatever was filled before it. For example, a types array whose
		 * second entry lacks sessionId yields one AuthType.
		 */
		public static ConnectionMetaInfo parseJson(String connectionInfo) {
			ConnectionMetaInfo info = new ConnectionMetaInfo();

			try {
				JSONObject obj = new JSONObject(connectionInfo);

				Iterator<String> iter = obj.keys();
				while (iter.hasNext()) {
					String key = iter.next();

					switch (key) {
						case "type":
							info.type = obj.getString(key);
							break;
						case "Sessionid":
							info.sessionId = obj.getString(key);
							break;
						case "connectionStatusCode":
							info.connectionStatusCode = obj.getInt(key);
							break;
						case "method":
							info.method = obj.getString(key);
							break;
						case "auth":
							JSONObject authObj = obj.getJSONObject(key);
							
							Iterator<String> authIter = authObj.keys();
							while (authIter.hasNext()) {
								String authKey = authIter.next();
								switch (authKey) {
								case "types":
									JSONArray typesObj = authObj.getJSONArray("types");
									
									for (int i = 0; i < typesObj.length(); i++) {
										JSONObject typeObj = (JSONObject)typesObj.get(i);
										AuthType at = new AuthType();
										at.method = typeObj.getString("method");
										at.statusCode = typeObj.getInt("connectionStatusCode");
										at.sessionId = typeObj.getString("sessionId");
										info.authTypes.add(at);
									}
									break;
								}
							}
							break;
					}
				}
			} catch (JSONException e) {
				Logger.error("JsonMetaInfo", e.getMessage());
			}

			return info;
		}

	}
	/**
	 * Cnc metadata mapped to and from JSON by Gson using the SerializedName keys; for example, the
	 * field serviceConfigPresent travels as isServiceConfigPresent.
	 */
	public static class CncMetaDataInfo implements NonObfuscateable
	{
		@SerializedName("type") 
		private java.lang.String type;
		@SerializedName("cncToken")
		private java.lang.String cncToken;
		@SerializedName("httpStatusCode")
		private java.lang.String httpStatusCode;
		@SerializedName("reason") 
		private java.lang.String reason;
		@SerializedName("timestamp") 
		private java.lang.String timestamp;
		@SerializedName("isServiceConfigPresent") 
		private boolean serviceConfigPresent;
		@SerializedName("clientStatus") 
		private java.lang.String clientStatus;

		CncMetaDataInfo(String type, String cncToken, String httpStatusCode, String reason, String timestamp, boolean serviceConfigPresent, String clientStatus) {
			this.type = type;
			this.cncToken = cncToken;
			this.httpStatusCode = httpStatusCode;
			this.reason = reason;
			this.timestamp = timestamp;
			this.serviceConfigPresent = serviceConfigPresent;
			this.clientStatus = clientStatus;
		}
		/**
		 * A null input gives null rather than an empty object; malformed JSON surfaces as a Gson
		 * exception, which is not caught here.
		 */
		public static CncMetaDataInfo parseJson(String json) {
			if (json == null)
				return null;

			return new Gson().fromJson(json, CncMetaDataInfo.class);
		}

		/**
		 * Gson leaves out null fields by default, so cncInfoToJson receives only the fields that
		 * were set.
		 */
		public String toJsonString() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * Activation metadata converted by Gson in the same way as CncMetaDataInfo, with its JSON keys
	 * fixed by the SerializedName annotations.
	 */
	public static class ActivationMetaDataInfo implements NonObfuscateable
	{
		@SerializedName("transactionId")
		private java.lang.String transactionId;
		@SerializedName("timestamp")
		private java.lang.String timestamp;
		@SerializedName("appId") 
		private java.lang.String appId;
		@SerializedName("activationRequestType")
		private java.lang.String activationRequestType;
		@SerializedName("jsessionId")
		private java.lang.String jsessionId;
		@SerializedName("reason")
		private java.lang.String reason;

		ActivationMetaDataInfo(String transactionId, String timestamp, String appId, String activationRequestType, String jsessionId, String reason) {
			this.transactionId = transactionId;
			this.timestamp = timestamp;
			this.appId = appId;
			this.activationRequestType = activationRequestType;
			this.jsessionId = jsessionId;
			this.reason = reason;
		}
		public static ActivationMetaDataInfo parseJson(String json) {
			if (json == null)
				return null;

			return new Gson().fromJson(json, ActivationMetaDataInfo.class);
		}

		public String toJsonString() {
			return new Gson().toJson(this);
		}
	}
	
	/**
	 * Everything known about one ticket; the request builders read these public fields directly,
	 * and flow decides which metadata object (authInfo, activationInfo or cncInfo) reaches the
	 * request.
	 */
	public static class TicketInfo implements Comparable<TicketInfo> 
	{
		public String transactionId;
		public String ticketId;
		public String zipFileName;
		public int uploadAttempts = 0;
		public long lastUploadAttempt;
		public int errorType;
		public String ssid;
		public String bssid;
		public String timezone;
		public String nai;
		public String email;
		public String createdAt;
		public String installId;
        public String platform;
		public String clientVersion;
		public String productName;
		public String version;
		public String osVersion;
        public String companyId;
		public String profileId;
        public String dialerId;
		public String flow;
		public long logDumpSize;
		public String logDumpVersion;
		public ConnectionMetaInfo authInfo;
		public CncMetaDataInfo cncInfo;
		public ActivationMetaDataInfo activationInfo;
		public String reserved;
		private Context context;
		
		public TicketInfo(Context context) {
			this.context = context;
		}
		private String formatField(String name, String value)
		{
			return String.format("%s : %s", name, TextUtil.null2Empty(value));
		}
		
		/**
		 * Compares createdAt as plain strings, so the order is chronological only when all
		 * timestamps share one fixed-width format; both sides need a non-null createdAt.
		 */
		@Override
		public int compareTo(TicketInfo that) //order from least to greatest
		{
			return this.createdAt.compareTo(that.createdAt);
		}

		/**
		 * The header is the flow name itself, as in connection[transactionId : ...]; nai and email
		 * pass through CoreUtil helpers before being shown, and a missing authInfo prints a comma
		 * in place of the JSON.
		 */
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(flow + "[");
			sb.append(formatField("transactionId", transactionId));
			sb.append(", ");
			sb.append(formatField("zipFileName", zipFileName));
			sb.append(", ");
			sb.append(formatField("ticketId", ticketId));
			sb.append(", ");
			sb.append(formatField("ssid", ssid));
			sb.append(", ");
			sb.append(formatField("bssid", bssid));
			sb.append(", ");
			sb.append(formatField("createdAt", createdAt));
			sb.append(", ");
			sb.append(formatField("timeZone", timezone));
			sb.append(", ");
			sb.append(formatField("uploadAttempts", String.valueOf(uploadAttempts)));
			sb.append(", ");
			sb.append(formatField("lastUploadAttempt", String.valueOf(lastUploadAttempt)));
			sb.append(", ");
			sb.append(formatField("nai", CoreUtil.obfuscateUsername(nai, 2, false, context)));
			sb.append(", ");
			sb.append(formatField("email", CoreUtil.getLogFilteredString(email, 2)));
			sb.append(", ");
			sb.append(formatField("errorType", String.valueOf(errorType)));
			sb.append(", ");
			sb.append(formatField("authInfoList", authInfo != null ? authInfo.toJson().toString() : ", "));

			sb.append("]");
			
			return sb.toString();
		}
	}
		
	/**
	 * An inner, non-static class, so that sendHttpRequest can call the enclosing helper's
	 * parseResponse and statusResponse.
	 */
	private class HttpTicketClient implements HttpCallback
	{
		HttpInterface httpClient;
		
		public HttpTicketClient(String host)
		{
			httpClient=null;
			httpClient = new HttpInterface(this, host);
		}
		
		/**
		 * Left empty: sendHttpRequest reads the status code and reply from the HttpInterface
		 * directly after the send call returns.
		 */
		@Override
		public void httpInterfaceCallback(HttpRequest response)
		{
		}
		
		public HttpInterface getHttpClient()
		{
			return (httpClient);
		}
		
		/**
		 * With expectResponse false the result is always null. For codes 200, 201, 400, 401 and
		 * 404 the body is parsed, and a parse failure is logged and falls through to null. Any
		 * other code, such as 500, returns a TicketResponse that carries only that status.
		 */
		public TicketResponse sendHttpRequest(String url, int requestType,
				String data, boolean expectResponse)
		{
			boolean httpRequestResult;
			
			httpRequestResult = httpClient.sendHttpRequest(url, requestType, data, expectResponse, 20);
			
			if (httpRequestResult)
			{
				Logger.info("sendHttpRequest return value=", httpRequestResult);
			}
			if (expectResponse)
			{
				int httpResponseStatusCode = httpClient.getStatusCode();

				switch (httpResponseStatusCode) {
				case 200:
				case 201:
				case 400:
				case 401:
				case 404:
					String httpResponseData = httpClient.getResponseData();

					try {
						return parseResponse(httpResponseData,
								httpResponseStatusCode);
					} catch (JSONException e) {
						Logger.error("SMC.TicketHelper", e.getMessage());
					}

					break;
				default:
					TicketResponse responseInfo = statusResponse(httpResponseStatusCode);

					return responseInfo;
				}
			}

			return null;
		}
		
	}

	TicketHelper(Context context)
	{
		this.context = context;
	}
	
	/**
	 * A null activation still yields an empty object, so an activation issue always has an
	 * activation key; the Gson string is parsed again so it can be nested in the org.json tree.
	 */
	private JSONObject activationInfoToJson(ActivationMetaDataInfo activation) throws JSONException
	{
		if (activation != null) {
			return new JSONObject(activation.toJsonString());
		} else {
			return new JSONObject();
		}
	}
	
	private JSONObject cncInfoToJson(CncMetaDataInfo cnc) throws JSONException
	{		
		if (cnc != null) {
			return new JSONObject(cnc.toJsonString());
		} else {
			return new JSONObject();
		}
	}

	/**
	 * Mirrors ConnectionMetaInfo.toJson but puts its fields into the same object as appId,
	 * transactionId, ssid, bssid and timestamp; with no authInfo, only those five keys are set.
	 */
	private JSONObject buildConnectionJson(TicketInfo ticketInfo) throws JSONException
	{
		JSONObject connectionObj = new JSONObject();
		connectionObj.put("appId", CoreUtil.getAppId(context));
		connectionObj.put("transactionId", ticketInfo.transactionId);
		connectionObj.put("ssid", ticketInfo.ssid);
		connectionObj.put("bssid", ticketInfo.bssid);
		connectionObj.put("timestamp", ticketInfo.createdAt);

		if (ticketInfo.authInfo != null){
			connectionObj.put("type", ticketInfo.authInfo.type);
			connectionObj.put("Sessionid", ticketInfo.authInfo.sessionId);
			if (ticketInfo.authInfo.connectionStatusCode != 0) {
				connectionObj.put("connectionStatusCode", ticketInfo.authInfo.connectionStatusCode);
			}
			connectionObj.put("method", ticketInfo.authInfo.method);

			if (ticketInfo.authInfo.authTypes.size() > 0) {
				JSONArray authArray = new JSONArray();
				for (ConnectionMetaInfo.AuthType authType : ticketInfo.authInfo.authTypes) {
					JSONObject atObj = new JSONObject();
					atObj.put("method", authType.method);
					atObj.put("connectionStatusCode", authType.statusCode);
					atObj.put("sessionId", authType.sessionId);

					authArray.put(atObj);
				}
				JSONObject authObj = new JSONObject();
				authObj.put("types", authArray);
				connectionObj.put("auth", authObj);
			}
		}

		return connectionObj;
	}

	/**
	 * Builds the top-level body: identity and device fields, a nested logDump object holding size
	 * and version, and the issue section from buildIssueJson.
	 */
	private JSONObject buildRequestJson(TicketInfo ticketInfo) throws JSONException
	{
		JSONObject requestObj = new JSONObject();

		// On Android's org.json, putting a null value removes the key, so any of these fields that
		// is null is absent from the request.
		requestObj.put("installId", ticketInfo.installId);
		requestObj.put("platform", ticketInfo.platform);
		requestObj.put("clientVersion", ticketInfo.clientVersion);
		requestObj.put("productName", ticketInfo.productName);
		requestObj.put("version", ticketInfo.version);
		requestObj.put("companyId", ticketInfo.companyId);
		requestObj.put("profileId", ticketInfo.profileId);
		requestObj.put("dialerId", ticketInfo.dialerId);
		requestObj.put("osVersion", ticketInfo.osVersion);
		requestObj.put("timezone", ticketInfo.timezone);
		requestObj.put("nai", ticketInfo.nai);
		requestObj.put("email", ticketInfo.email);

		JSONObject logDumpObj = new JSONObject();
		logDumpObj.put("size", ticketInfo.logDumpSize);
		logDumpObj.put("version", ticketInfo.logDumpVersion);
		requestObj.put("logDump", logDumpObj);

		JSONObject issueObj = buildIssueJson(ticketInfo);
		requestObj.put("issue", issueObj);

		return requestObj;
	}

	/**
	 * flow is matched ignoring case, so a flow of CNC adds a cnc key; a null, empty or
	 * unrecognised flow leaves the issue holding only flow.
	 */
	private JSONObject buildIssueJson(TicketInfo ticketInfo) throws JSONException
	{
		JSONObject issueObj = new JSONObject();
		issueObj.put("flow", ticketInfo.flow);

		if (!TextUtil.isNullOrEmpty(ticketInfo.flow)) {

			if (ticketInfo.flow.equalsIgnoreCase("connection")) {

				JSONObject connectionObj = buildConnectionJson(ticketInfo);
				issueObj.put("connection", connectionObj);

			} else if (ticketInfo.flow.equalsIgnoreCase("activation")) {

				JSONObject activationObj = activationInfoToJson(ticketInfo.activationInfo);
				issueObj.put("activation", activationObj);

			} else if (ticketInfo.flow.equalsIgnoreCase("cnc")) {

				JSONObject cncObj = cncInfoToJson(ticketInfo.cncInfo);
				issueObj.put("cnc", cncObj);
			}
		}

		return issueObj;
	}
		
	/**
	 * Used for status codes whose body is not parsed; only status is set.
	 */
	private TicketResponse statusResponse(int status)
	{
		TicketResponse tr = new TicketResponse();
		tr.status = status;
		
		return tr;
	}
	
	/**
	 * A null body yields null. Status 200 reads only dncs, and 201 reads the ticket id, the
	 * creation time and the fileUpload block. Every other status that reaches here (400, 401 or
	 * 404) is read as an error body, with status taken from the body's own status string rather
	 * than from the HTTP code. Any missing key throws JSONException to the caller.
	 */
	private TicketResponse parseResponse(String responseBody, int status) throws JSONException
	{
		TicketResponse tr = null;
		
		if (responseBody == null) {
			return tr;
		}
		
		switch (status) {
		case 200: {    //dnc
			tr = new TicketResponse();
			JSONObject obj = new JSONObject(responseBody);

			long dncs = obj.getLong("dncs");

			tr.dncs = dncs;
			tr.status = status;

			break;
		}

		case 201: {
			tr = new TicketResponse();
			JSONObject obj = new JSONObject(responseBody);

			String ticketId = obj.getString("ticketId");
			String createdAt = obj.getString("createdAt");

			tr.ticketId = ticketId;
			tr.timeStamp = createdAt;

			JSONObject fileUpload = obj.getJSONObject("fileUpload");

			String scheme = fileUpload.getString("scheme");
			String logCollectorUrl = fileUpload.getString("url");
			long fileSize = fileUpload.getLong("maxFileSize");

			long expires = fileUpload.getLong("expires");

			tr.status = status;
			tr.scheme = scheme;
			tr.logCollectorUrl = logCollectorUrl;
			tr.fileSize = fileSize;
			tr.expires = expires;

			// The upload method and content type sit two levels below fileUpload, under config and
			// then its headers object.
			JSONObject configObj = fileUpload.getJSONObject("config");
			String method = configObj.getString("method");
			JSONObject headers = configObj.getJSONObject("headers");
			String contentType = headers.getString("content-type");
			tr.contentType = contentType;
			tr.method = method;

			break;
		}

		default: {
			tr = new TicketResponse();
			JSONObject obj = new JSONObject(responseBody);

			String errorCode = obj.getString("errorCode");
			String message = obj.getString("message");
			String timestamp = obj.getString("timestamp");
			int httpStatus = Integer.parseInt(obj.getString("status"));

			tr.errorCode = errorCode;
			tr.message = message;
			tr.timeStamp = timestamp;
			tr.status = httpStatus;
			break;
		}
		}

		return tr;
	}
	
	/**
	 * Synchronized on the helper, so one TicketHelper sends at most one ticket at a time. A new
	 * HttpTicketClient is built for each call, and the result is null when the reply body could
	 * not be parsed.
	 */
	synchronized TicketResponse submitTicket(TicketInfo ticketInfo, String url)
	{
		JSONObject postData = null;

		try {
			postData = buildRequestJson(ticketInfo);
			Logger.info("SMC.TicketHelper", "Send data to get ticket id : ", postData.toString());
		} catch (JSONException e) {
			Logger.error("SMC.TicketHelper", e.getMessage());
		}
		
		HttpTicketClient client = new HttpTicketClient(ConnectConfig.appName);
		
		client.getHttpClient().setHeader("x-api-key", "YOUR_API_KEY");
		client.getHttpClient().setContentType("application/json");
		// Stops HttpInterface from writing the request and response bodies to its log.
		client.getHttpClient().setLogPostData(false);
		client.getHttpClient().setLogResponseData(false);
		return client.sendHttpRequest(url, 1, postData.toString(), true);
	}
}

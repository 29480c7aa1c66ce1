/*
 * Carries the inputs for a GIS login: the AmIOn response and the probe list go to AuthResult,
 * while the network name and the config text are kept here. GisAuthenticator.login reads the
 * response and the config from it. The captcha request and validation APIs are attached afterwards
 * through setters.
 */
package com.sollevel.auth.gis;

import app.http2.HttpResponse2;
import app.passpoint.policy.ProviderConfig.ApiInfo;
import app.util.WebProbeInfo;

import com.sollevel.auth.AuthResult;

import java.util.ArrayList;

/**
 *
 * Object passed in to login method of GIS Authenticator
 */
public class GisLoginRequest extends AuthResult
{
	private final String networkName;
	private final String configResponse;
	/**
	 * These stay null until the matching setter is called, because the constructor does not fill
	 * them.
	 */
	private ApiInfo captchaRequestApi;
	private ApiInfo captchaValidateApi;
	public GisLoginRequest(String networkName, HttpResponse2 amIOnResponse, String config, String captchaRequestUrl, String captchaValidationUrl, ArrayList<WebProbeInfo> list)
	{
		super(amIOnResponse, list);
		this.networkName = networkName;
		this.configResponse = config;
	}

	public ApiInfo getCaptchaRequestApi()
	{
		return captchaRequestApi;
	}

	public ApiInfo getCaptchaValidateApi()
	{
		return captchaValidateApi;
	}

	public String getConfigResponse(){return configResponse;}
	public String getNetworkName(){return networkName;}

	public void setCaptchaRequestApi(ApiInfo captchaRequestApi) { this.captchaRequestApi = captchaRequestApi; }
	public void setCaptchaValidateApi(ApiInfo captchaValidateApi) { this.captchaValidateApi = captchaValidateApi; }
}

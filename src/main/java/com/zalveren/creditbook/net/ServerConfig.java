package com.zalveren.creditbook.net;

/**
 * Configure the server URLS to be used. The system properties creditbook.registerUrl and
 * creditbook.paramsUrl, when set, replace them (e.g. a server on this machine for runs and tests).
 */
public class ServerConfig {

	public static String serverHost = "backend.example";
	public static String baseUrl = "http://" + serverHost + ":8080";
	public static String appContextPath = "AppRegistration";
	public static String registrationBaseUrl = baseUrl + "/" + appContextPath
			+ "/";

	public static String getRegisterUrl() {

		return System.getProperty("creditbook.registerUrl", registrationBaseUrl + "RegistrationServlet/register");
	}

	public static String getParamsUrl() {

		return System.getProperty("creditbook.paramsUrl", "https://raw.githubusercontent.com/example-user/app-settings/main/creditbook/params.json");
	}

}

package com.zalveren.creditbook.net;

/**
 * Configure the server URLS to be used
 */
public class ServerConfig {

	public static String serverHost = "backend.example";
	public static String baseUrl = "http://" + serverHost + ":8080";
	public static String appContextPath = "AppRegistration";
	public static String registrationBaseUrl = baseUrl + "/" + appContextPath
			+ "/";

	public static String getRegisterUrl() {

		return registrationBaseUrl + "RegistrationServlet/register";
	}

	public static String getParamsUrl() {

		return "https://raw.githubusercontent.com/example-user/app-settings/main/creditbook/params.json";
	}

}

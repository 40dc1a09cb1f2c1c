package com.lorravik.common;

//
// Application constants, read and written by name through MxApp.get/set
//
public class MxConst {
	// Set by MxApp.init from the context and the package info
	public static String	PACKAGE_NAME		= "com.galsatra.watchwhat";
	public static Integer	versionCode			= 0;
	public static String	versionName			= "";

	public static Boolean	adFreeEnable		= false;
	public static Boolean	TEST_MODE			= false;
	public static Boolean	TEST_MODE_RESET		= false;

	// Analytics and ads ids (placeholders)
	public static String	ANALYTIC_CODE		= "analytic-code";
	public static String	ADS_ADWHRIL_ID		= "adwhirl-id";
	public static String	ADS_MM_INTER_ID		= "mm-inter-id";

	// The downloader is a store item, off until bought
	public static Boolean	downloaderEnable	= false;
	public static Boolean	storeEnable			= true;
	public static String	PAYPAL_URL			= "https://paypal.example/donate?account=";

	// The script engine's backend
	public static String	API_URL				= "http://localhost:8642/";
}

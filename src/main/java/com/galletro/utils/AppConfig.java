package com.galletro.utils;

/**
 * Build-time switches and the addresses of the servers the app talks to. Tests and the start
 * point the addresses at the local stand-in.
 */
public class AppConfig {

    /** Logs push events when set. */
    public static boolean DEBUG = false;

    /** Offers Google Maps on Chinese-language phones too. */
    public static boolean googleMapEnabled = false;

    /** Answers the address of the tracking server to use. */
    public static String serverListUrl = "http://www.tracker-server.example/getapp.aspx";

    /** The tracking server's app service, used when no server was fetched yet. */
    public static String apiUrl = "http://api.tracking.example/AppService.asmx";

    /** The service that creates and revokes share links. */
    public static String shareUrl = "http://share.example:8083/ajax/openapi.asmx";
}

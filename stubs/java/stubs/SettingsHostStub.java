/*
 * Stand-in for the host of the app's settings file, which can't be had here. It listens on
 * 127.0.0.1 and serves the params file (param1..param5: FTP host, user, password, port, remote
 * folder) that names the FTP server to upload to. Point the app at it with the system property
 * creditbook.paramsUrl = url().
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SettingsHostStub {
    private final HttpServer server;

    public SettingsHostStub(String host, String user, String password, int port, String folder) throws Exception {
        JSONObject params = new JSONObject();
        params.put("param1", host);
        params.put("param2", user);
        params.put("param3", password);
        params.put("param4", String.valueOf(port));
        params.put("param5", folder);
        byte[] body = params.toString().getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/params.json", exchange -> LicenseServerStub.reply(exchange, body));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/params.json";
    }

    public void stop() {
        server.stop(0);
    }
}

package com.ixnenor.wh;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.ixnenor.wh.rpc.OdooXmlRpc;
import com.ixnenor.wh.rpc.UserContext;
import com.ixnenor.wh.service.Authentication;

/**
 * Runs the Odoo stand-in (stubs/odoo_stub.py) on a free port for one test, fresh from its data
 * file, and stops it on close.
 */
public class OdooStub implements AutoCloseable {
    public static final File BASEDIR = new File(System.getProperty("basedir", "../.."));
    public static final String DB = "wh_demo", USER = "clerk", PASSWORD = "rahasia";

    public final String url;
    private final Process process;
    private final OdooXmlRpc rpc = new OdooXmlRpc();
    private UserContext ctx;

    public OdooStub() throws IOException, InterruptedException {
        this(freePort());
    }

    /** A new stand-in on that port, which knows none of the sessions of one before it. */
    public OdooStub(int port) throws IOException, InterruptedException {
        url = "http://127.0.0.1:" + port;
        process = new ProcessBuilder("python3", new File(BASEDIR, "stubs/odoo_stub.py").getPath(), "" + port)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("odoo_stub.log"))).start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Odoo stand-in did not start");
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The settings start would read, pointed at this stand-in. */
    public OdooStub configure() {
        WarehouseDashboardFX.URL = url;
        WarehouseDashboardFX.DB = DB;
        WarehouseDashboardFX.CABANG = "JKT";
        WarehouseDashboardFX.WAREHOUSE_TYPE = WarehouseDashboardFX.WarehouseType.BOTH;
        WarehouseDashboardFX.PRINTER_PARAGON = "PARAGON";
        WarehouseDashboardFX.PRINTER_PARAMA = "PARAMA";
        WarehouseDashboardFX.USING_DOTMATRIX = false;
        return this;
    }

    /** config.properties and alert.wav in the working directory, as the program reads them. */
    public void writeConfig(String... overrides) throws IOException {
        List<String> lines = Files.readAllLines(new File(BASEDIR, "config.properties").toPath());
        lines.add("url=" + url);
        lines.addAll(Arrays.asList(overrides));
        Files.write(Paths.get("config.properties"), lines, StandardCharsets.ISO_8859_1);
        Files.copy(new File(BASEDIR, "alert.wav").toPath(), Paths.get("alert.wav"), StandardCopyOption.REPLACE_EXISTING);
    }

    public Authentication login() throws Exception {
        Authentication auth = Authentication.getInstance().setUserName(USER).setPassword(PASSWORD)
                .setCabang("JKT").setUrl(new URL(url));
        auth.login();
        return auth;
    }

    /** A method of the stand-in's model, called the way any Odoo client calls it. */
    public Object call(String model, String method, Object... args) {
        if (ctx == null) {
            ctx = rpc.authenticate(url, DB, USER, PASSWORD);
        }
        return rpc.call(ctx, model, method, Arrays.asList(args));
    }

    /** One field of one record as the stand-in holds it now. */
    public Object field(String model, int id, String field) {
        Object[] records = (Object[]) call(model, "read", Arrays.asList(id), Arrays.asList(field));
        return ((Map<?, ?>) records[0]).get(field);
    }

    /** The bodies of the messages on a picking. */
    public List<Object> messages(String pickingName) {
        Object[] found = (Object[]) call("mail.message", "search_read",
                Arrays.asList(Arrays.asList("record_name", "=", pickingName)));
        return Arrays.stream(found).map(m -> ((Map<?, ?>) m).get("body")).collect(Collectors.toList());
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}

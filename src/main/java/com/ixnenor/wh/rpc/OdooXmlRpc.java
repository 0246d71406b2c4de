/*
 * Wraps Odoo's XML-RPC endpoints behind IOdooRpc. authenticate must run first, because it stores
 * the url, database and password that every later request reads. search, read, update and create
 * each pass through call to execute_kw, and every request ends in execute. withContext gives a new
 * instance with the same connection state that also sends a context keyword argument.
 */
package com.ixnenor.wh.rpc;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * The Odoo RPC API over XML-RPC: authenticate on /xmlrpc/2/common, then execute_kw on
 * /xmlrpc/2/object with the database and password kept from authenticate. A failed call is
 * logged and gives null.
 */
public class OdooXmlRpc implements IOdooRpc {

    private static final Logger LOGGER = Logger.getLogger(OdooXmlRpc.class.getName());

    /**
     * One client is reused; execute builds a fresh config per request so the endpoint path can
     * differ.
     */
    private final XmlRpcClient client = new XmlRpcClient();
    private String url;
    private String dbName;
    private String password;
    /**
     * Sent as execute_kw's keyword arguments on every object call; empty unless set by
     * withContext.
     */
    private Map<String, Object> kwargs = new HashMap<>();

    @Override
    public UserContext authenticate(String url, String dbName, String username, String password) {
        // Stored before the request because execute builds its URL from this field; kept even when
        // login fails.
        this.url = url;
        this.dbName = dbName;
        this.password = password;
        Object uid = execute("/xmlrpc/2/common", "authenticate",
                Arrays.asList(dbName, username, password, Collections.emptyMap()));
        // The server answers False when it refuses the login.
        if (!(uid instanceof Integer)) {
            return null;
        }
        UserContext ctx = new UserContext();
        ctx.uid = (Integer) uid;
        ctx.login = username;
        return ctx;
    }

    @Override
    public Object search(UserContext ctx, String model, List<Object> domain) {
        // The domain is wrapped as the single positional argument, giving args = [domain].
        return call(ctx, model, "search", Arrays.asList(domain));
    }

    @Override
    public Object read(UserContext ctx, String model, List<Integer> ids) {
        return call(ctx, model, "read", Arrays.asList(ids));
    }

    @Override
    public Object update(UserContext ctx, String model, List<Integer> ids, Map<String, Object> values) {
        return call(ctx, model, "write", Arrays.asList(ids, values));
    }

    @Override
    public Object create(UserContext ctx, String model, Map<String, Object> values) {
        return call(ctx, model, "create", Arrays.asList(values));
    }

    @Override
    public Object call(UserContext ctx, String model, String methodName, List<Object> args) {
        // The order follows execute_kw's positional parameters; a null ctx throws
        // NullPointerException here.
        return execute("/xmlrpc/2/object", "execute_kw",
                Arrays.asList(dbName, ctx.uid, password, model, methodName, args, kwargs));
    }

    @Override
    public IOdooRpc withContext(Map<String, Object> context) {
        OdooXmlRpc rpc = new OdooXmlRpc();
        rpc.url = url;
        rpc.dbName = dbName;
        rpc.password = password;
        // The receiver's kwargs stay unchanged; the copy sends {"context": context} instead.
        rpc.kwargs = Collections.singletonMap("context", context);
        return rpc;
    }

    private Object execute(String path, String method, List<Object> params) {
        try {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            // The path is appended directly, so a url ending in "/" would produce a double slash.
            config.setServerURL(new URL(url + path));
            return client.execute(config, method, params);
        } catch (XmlRpcException | MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, String.format("%s on %s failed", method, path), ex);
            return null;
        }
    }
}

/*
 * Keeps one process-wide set of credentials and server URL that callers fill through chained
 * setters before calling login. login sends the XML-RPC "authenticate" call to the server's common
 * endpoint with WarehouseDashboardFX.DB, the user name and the password, then stores the returned
 * uid or throws. logout resets the identity fields so a later login needs them set again. Every
 * holder of getInstance shares this state, so a setter called anywhere changes what the next login
 * sends.
 */
package com.ixnenor.wh.service;

import com.ixnenor.wh.WarehouseDashboardFX;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Logger;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class Authentication {
    private static final Logger LOGGER = Logger.getLogger(Authentication.class.getName());
    private static Authentication instance;

        private String userName;
    private Integer uid;
    private String password;
    private URL url;
    private String cabang;

    /**
     * The instance is created on the first call only, and later calls return that same object.
     */
    public static Authentication getInstance() {
        if(instance == null) {
            instance = new Authentication();
        }
        return instance;
    }

    public String getUserName() {
        return userName;
    }

    public Authentication setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getPassword() {
        return password;
    }

    public Authentication setPassword(String password) {
        this.password = password;
        return this;
    }

    public URL getUrl() {
        return url;
    }

    public Authentication setUrl(URL url) {
        this.url = url;
        return this;
    }

    public String getCabang() {
        return cabang;
    }

    public Authentication setCabang(String cabang) {
        this.cabang = cabang;
        return this;
    }

    private Authentication() {}

    public void login() throws MalformedURLException, XmlRpcException {
        LOGGER.info(String.format("Logging in to %s as %s", url, userName));

        XmlRpcClient client = new XmlRpcClient();
        XmlRpcClientConfigImpl common_config = new XmlRpcClientConfigImpl();
        common_config.setServerURL( new URL(String.format("%s/xmlrpc/2/common", url)));
        Object result = client.execute(common_config, "authenticate", Arrays.asList(WarehouseDashboardFX.DB,
                userName, password, Collections.emptyMap()));
        // The server answers false for a refused login. That, or a uid below 1, is a failed login
        // and is thrown, so the caller shows it.
        this.uid = result instanceof Integer ? (Integer) result : -1;
        if (uid < 1) {
            LOGGER.severe("Login failed");
            throw new XmlRpcException("Login failed");
        } else {
            LOGGER.info("Logged in");
        }
    }

    public void logout() {
        LOGGER.info("Logging out");
        // -1 is the same uid a failed login stores; cabang is left untouched, so it keeps its
        // value across logout and the next login.
        uid = -1;
        userName = "";
        password = "";
        url = null;
    }
}

/*
 * Keeps one shared set of login details (user name, password, server url, branch) and the uid the
 * server returns, and logs in over XML-RPC. Callers take the instance from getInstance, fill it
 * through the chaining setters, then call login. login calls authenticate on the server's common
 * endpoint and either stores a positive uid or throws. logout blanks the credentials and url, so
 * both must be set again before the next login.
 */
package com.ixnenor.wh;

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

    /**
     * Null until the first getInstance call, which creates it; every later call returns the same
     * object.
     */
    private static Authentication instance;
    private String userName;
    /**
     * Null before any login, -1 after a refused login or a logout, and the server's positive uid
     * after a successful login.
     */
    private Integer uid;
    private String password;
    private URL url;
    private String cabang;

    public static Authentication getInstance() {
        if (instance == null) {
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

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private Authentication() {}

    public void login() throws MalformedURLException, XmlRpcException {
        LOGGER.info(String.format("Logging in to %s as %s", url, userName));

        XmlRpcClient client = new XmlRpcClient();

        XmlRpcClientConfigImpl common_config = new XmlRpcClientConfigImpl();
        // The endpoint is the url's string followed by "/xmlrpc/2/common", so a null url becomes
        // "null/xmlrpc/2/common" and new URL throws MalformedURLException.
        common_config.setServerURL(new URL(String.format("%s/xmlrpc/2/common", url)));

        Object result = client.execute(common_config, "authenticate", Arrays.asList(WarehouseDashboardFX.DB, userName, password, Collections.emptyMap()));
        // The server answers false for a refused login
        uid = result instanceof Integer ? (Integer) result : -1;

        // A false answer has already become -1, and a uid of 0 is also refused here.
        if (uid < 1) {
            LOGGER.severe("Login failed");
            throw new XmlRpcException("Login failed");
        }
        else {
            LOGGER.info("Logged in");
        }
    }

    public void logout() {
        LOGGER.info("Logging out");

        // cabang is not cleared, so the branch survives a logout.
        uid = -1;
        userName = "";
        password = "";
        url = null;
    }
}

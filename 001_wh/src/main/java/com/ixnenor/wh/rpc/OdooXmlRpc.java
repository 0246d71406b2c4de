package com.ixnenor.wh.rpc;

import java.util.List;
import java.util.Map;

/**
 * Every method here returns null, so callers get null results and withContext gives a null
 * IOdooRpc.
 */
public class OdooXmlRpc implements IOdooRpc {

    @Override
    public UserContext authenticate(String url, String dbName, String username, String password) {
        return null;
    }

    @Override
    public Object search(UserContext ctx, String model, List<Object> domain) {
        return null;
    }

    @Override
    public Object read(UserContext ctx, String model, List<Integer> ids) {
        return null;
    }

    @Override
    public Object update(UserContext ctx, String model, List<Integer> ids, Map<String, Object> values) {
        return null;
    }

    @Override
    public Object create(UserContext ctx, String model, Map<String, Object> values) {
        return null;
    }

    @Override
    public Object call(UserContext ctx, String model, String methodName, List<Object> args) {
        return null;
    }

    @Override
    public IOdooRpc withContext(Map<String, Object> context) {
        return null;
    }
}

package com.ixnenor.wh.rpc;

import java.util.List;
import java.util.Map;

/**
 * Interface definition for Odoo RPC API
 * */

public interface IOdooRpc   {

    /**
     * The returned UserContext is passed to every other call on this interface.
     */
    UserContext authenticate(String url, String dbName, String username, String password);

    Object search(UserContext ctx, String model, List<Object> domain);

    Object read(UserContext ctx, String model, List<Integer> ids);

    Object update(UserContext ctx, String model, List<Integer> ids, Map<String, Object> values);

    Object create(UserContext ctx, String model, Map<String, Object> values);

    /**
     * Invokes a model method by name, with args passed in list order.
     */
    Object call(UserContext ctx, String model, String methodName, List<Object> args);

    // returns an instance of IOdooRpc with the specified context
    IOdooRpc withContext(Map<String, Object> context);
}

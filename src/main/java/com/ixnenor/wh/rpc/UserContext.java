/*
 * Mutable holder of public fields, all null until assigned, handed to each IOdooRpc call.
 */
package com.ixnenor.wh.rpc;

import java.util.Map;

public class UserContext {
    public Integer uid;

    public String login;
    public String session_id;
    public Map<String, Object> extra;
}

/*
 * Checked base exception for the rpc package, so callers must declare or catch it.
 */
package com.ixnenor.wh.rpc;

public class OdooRpcException extends Exception {}

/*
 * Second empty OdooRpcException subtype; catch blocks can tell it from its sibling only by type.
 */
package com.ixnenor.wh.rpc;

public class OdooReturnsNoneException extends OdooRpcException {}

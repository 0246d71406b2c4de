/*
 * Subclass of WarehouseServicesException adding no fields or methods of its own.
 */
package com.ixnenor.wh.service;

public class InvalidServerResponseException extends WarehouseServicesException {}

/*
 * Empty class serving as the parent type of InvalidServerResponseException.
 */
package com.ixnenor.wh.service;

public class WarehouseServicesException {
}

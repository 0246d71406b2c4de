/*
 * Maps an implementation name to a warehouse services class, building each one around the given
 * Authentication. "live", "spinoff" and "spinoff2" each have their own subclass, and any other
 * name is rejected with an Exception.
 */
package com.ixnenor.wh.service;

import java.util.Arrays;
import java.util.List;

public class ServiceFactory {
    public static List<String> getWarehouseServicesImplementations() {
        return Arrays.asList("live", "spinoff", "spinoff2");
    }

    public static IWarehouseServices createWarehouseServicesImplementation(String implementation, Authentication auth) throws Exception {
        // A null name also fails this check, so the switch never receives null, which would
        // otherwise throw NullPointerException.
        if(!getWarehouseServicesImplementations().contains(implementation)) {
            throw new Exception(String.format("Invalid implementation: %s", implementation));
        }
        switch(implementation) {
            case "live":
                return new WarehouseServicesLive(auth);
            case "spinoff":
                return new WarehouseServicesSpinoff(auth);
            case "spinoff2":
                return new WarehouseServicesSpinoffV2(auth);
        }
        return null;
    }
}

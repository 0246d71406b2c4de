package com.ixnenor.wh;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrintUtility {

    /**
     * The print service with exactly that name, or null when none has it.
     */
    public static PrintService findPrintService(String printerName) {
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (service.getName().equals(printerName)) {
                return service;
            }
        }
        return null;
    }
}

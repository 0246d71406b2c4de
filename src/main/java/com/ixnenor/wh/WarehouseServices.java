/*
 * Contract for picking work: listing pickings and their details, validating, saving, marking done,
 * posting messages, and printing pickings and delivery orders.
 */
package com.ixnenor.wh;

import java.util.List;

import javax.print.PrintException;

public interface WarehouseServices {
    static final String PRINT = "Print";
    static final String REPRINT = "Print DO";
    
    Boolean validate(Integer pickingId);
    List<PickingList> getAllPickings();
    Boolean printPicking(PickingList picking);
    Boolean postMessage(Integer pickingId,String Message);
    void setAllDone(Integer pickingId);
    List<PickingDetail> getAllPickingDetail(List<PickingDetail> details);
    Boolean save(PickingList picking);
    Boolean printDO(Integer pickingid);
    /**
     * Unlike the one-argument overload, this one passes print failures to the caller as
     * PrintException.
     */
    Boolean printDO(Integer pickingid,PickingList picking) throws PrintException;
}

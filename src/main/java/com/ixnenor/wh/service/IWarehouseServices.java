/*
 * Contract for picking operations that each class built by ServiceFactory fulfils. PRINT and
 * REPRINT are shared string constants. printDO has two overloads, and only the one that also takes
 * the PickingList declares PrintException.
 */
package com.ixnenor.wh.service;

import com.ixnenor.wh.PickingDetail;
import com.ixnenor.wh.PickingList;

import java.util.List;

import javax.print.PrintException;

public interface IWarehouseServices {
    String PRINT = "Print";
    String REPRINT = "Print DO";

    Boolean validate(Integer pickingId);

    List<PickingList> getAllPickings();

    Boolean printPicking(PickingList pickingList);

    Boolean postMessage(Integer pickingId, String message);

    void setAllDone(Integer pickingId);

    List<PickingDetail> getAllPickingDetail(List<PickingDetail> pickingDetail);

    Boolean save(PickingList pickingList);

    Boolean printDO (Integer pickingId);

    Boolean printDO(Integer pickingId, PickingList pickingList) throws PrintException;
}

/*
 * Spinoff variant that reads state_merge instead of state and treats both picking_done and done as
 * validated. It builds its own picking search domain and validates through validate_picking.
 * Company detection and the report name come unchanged from WarehouseServicesSpinoff.
 */
package com.ixnenor.wh.service;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public class WarehouseServicesSpinoffV2 extends WarehouseServicesSpinoff {
    public WarehouseServicesSpinoffV2(Authentication authentication) throws MalformedURLException {
        super(authentication);
    }

    @Override
    protected List<String> getValidatedStateName() {
        return Arrays.asList("picking_done", "done"); // validated states
    }

    @Override
    protected List<Object> getAllPickingsFields() {
        return Arrays.asList("name", "pack_operation_product_ids",
                "min_date", "state_merge", "notif_report_printed", "origin", "company_id");
    }

    @Override
    protected String determineStatus(Map<String, Object> pickInfo) {
        String status = "New";
        // A picking without state_merge falls back to "", and a false value is also in neither
        // state, so both report New.
        if(getValidatedStateName().contains(pickInfo.getOrDefault("state_merge", ""))) status = "Done";
        return status;
    }

    @Override
    protected List<Object> getAllPickingsDomain(List<Object> locIds, String schedule, String prodDateLimit) {
        // Odoo prefix-notation domain, where each "&" or "|" joins the next two terms. It reads:
        // location in locIds AND ((state assigned or partially_available AND min_date <= schedule)
        // OR (date_transfer <= schedule AND date_transfer > prodDateLimit AND state_merge
        // validated)). So ready pickings due by schedule and validated ones transferred in that
        // window are both listed.
        return Arrays.asList("&", Arrays.asList("location_id", "in", locIds), "|", "&", Arrays.asList("state", "in", Arrays.asList("assigned", "partially_available")),
                Arrays.asList("min_date", "<=", schedule), "&", "&",
                Arrays.asList("date_transfer", "<=", schedule), Arrays.asList("date_transfer", ">", prodDateLimit),
                Arrays.asList("state_merge", "in", getValidatedStateName()));
    }

    @Override
    protected Object validatePickingId(Integer id) throws XmlRpcException {
        // Validate through the validate_picking server method
        List<Object> args = Arrays.asList(Arrays.asList(id), new HashMap<>());
        return model_exec("stock.picking", "validate_picking", args);
    }

    @Override
    protected Map<Integer, Boolean> checkPickingListPrinted(Integer[] pickings) {
        return null;
    }
}

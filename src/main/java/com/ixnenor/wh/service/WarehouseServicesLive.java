/*
 * Supplies the live server's answers to the hooks AbstractWarehouseServices asks for. Pickings
 * count as validated in state "done", and the DO report is the pti_do_report delivery note.
 * Validation calls do_new_transfer on stock.picking, and the company is read from the picking
 * name's prefix.
 */
package com.ixnenor.wh.service;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public class WarehouseServicesLive extends AbstractWarehouseServices {
    public WarehouseServicesLive(Authentication authentication) throws MalformedURLException {
        super(authentication);
    }

    @Override
    protected List<String> getValidatedStateName() {
        return Arrays.asList("done"); // validated state for the live server
    }

    @Override
    protected String getDeliveryNoteReportName() {
        return "pti_do_report.report_delivery_note"; // DO report name
    }

    @Override
    protected Object validatePickingId(Integer id) throws XmlRpcException {
        // The id is wrapped in a one-element list and followed by an empty map, forming the two
        // positional arguments for do_new_transfer.
        List<Object> args = Arrays.asList(Arrays.asList(id), new HashMap<>());
        return model_exec("stock.picking", "do_new_transfer", args);
    }

    @Override
    protected Map<Integer, Boolean> checkPickingListPrinted(Integer[] pickings) {
        return null;
    }

    @Override
    protected String determineCompany(Map<String, Object> source) {
        String company = "N/A";
        // A missing name, or the false Odoo sends for an empty field, yields N/A. For example,
        // "PRM/OUT/0001" gives PARAMA, and any other string gives PARAGON.
        if(source.get("name") == null || source.get("name") instanceof Boolean) return company;
        String originPick = (String) source.get("name");
        if(originPick.startsWith("PRM/")) company = "PARAMA";
        else company = "PARAGON";
        return company;
    }
}

/*
 * Settings for the spinoff server: validated state "done", a proforma delivery note report, and
 * validation through do_new_transfer on stock.picking. Its explicit list of picking fields to read
 * includes origin and company_id. The company is inferred from the origin text rather than the
 * picking name. WarehouseServicesSpinoffV2 extends this class and keeps its determineCompany and
 * report name.
 */
package com.ixnenor.wh.service;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public class WarehouseServicesSpinoff extends AbstractWarehouseServices {
    public WarehouseServicesSpinoff(Authentication authentication) throws MalformedURLException {
        super(authentication);
    }

    @Override
    protected List<String> getValidatedStateName() {
        return Arrays.asList("done"); // validated state
    }

    @Override
    protected List<Object> getAllPickingsFields() {
        return Arrays.asList("name", "pack_operation_product_ids",
                "min_date", "state", "notif_report_printed", "origin", "company_id");
    }

    @Override
    protected String getDeliveryNoteReportName() {
        return "pti_parama_picking_report.report_delivery_note_proforma"; // DO report name
    }

    @Override
    protected Object validatePickingId(Integer id) throws XmlRpcException {
        List<Object> args = Arrays.asList(Arrays.asList(id), new HashMap<>());
        return model_exec("stock.picking", "do_new_transfer", args);
    }

    @Override
    protected Map<Integer, Boolean> checkPickingListPrinted(Integer[] pickings) {
        return null;
    }

    @Override
    protected String determineCompany(Map<String, Object> source) {
        String company = "PARAGON";
        // A missing origin, or the false Odoo sends for an empty one, keeps the PARAGON default.
        // For example, "WH/IN/12 GIT Parama" gives PARAMA, while "GIT Parama WH" stays PARAGON
        // because only the ending is tested.
        if(source.get("origin") == null || source.get("origin") instanceof Boolean) return company;
        String doRef = (String) source.get("origin");
        if(doRef.endsWith("GIT Parama") || doRef.endsWith("Consignment GIT")) {
            company = "PARAMA";
        }
        return company;
    }
}

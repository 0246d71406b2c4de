/*
 * Loads, validates, saves and prints warehouse pickings by calling a server's XML-RPC object
 * endpoint. Subclasses supply the validated state names, the delivery-note report name, the
 * company choice and the validate call. Every call sends the database name, uid and password,
 * either through model_exec or through models.execute directly. getAllPickings finds and caches
 * the location ids, reads the matching pickings, then scans mail messages for print markers to
 * turn New pickings into Printed. Printing fetches a PDF report, over XML-RPC or over HTTP with
 * session cookies kept in a shared field, sends it to a printer and then posts the marker message
 * that later loads read.
 */
package com.ixnenor.wh.service;

import com.ixnenor.wh.WarehouseDashboardFX;
import com.ixnenor.wh.PickingDetail;
import com.ixnenor.wh.PickingList;
import com.ixnenor.wh.PrintDotMatrixUtil;
import com.ixnenor.wh.PrintUtility;
import com.ixnenor.wh.rpc.Util;
import com.ixnenor.wh.Profiler;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.printing.Scaling;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Holds two pieces of state shared by every call on one instance: the HTTP session cookies and the
 * cached location ids. Subclasses fill in five abstract hooks, which validate, getAllPickings and
 * the print paths call.
 */
public abstract class AbstractWarehouseServices implements IWarehouseServices {

    /**
     * The logger is named after this base class, so subclasses log under the same name.
     */
    protected final Logger LOGGER = Logger.getLogger(
            AbstractWarehouseServices.class.getName());
    /**
     * Built once in the constructor and bound to the object endpoint. The report-rendering methods
     * build their own clients for the report endpoint instead.
     */
    private final XmlRpcClient models;
    /**
     * Supplies the server URL, uid, password, user name and cabang used by the RPCs, the HTTP
     * login and createLocationFilter.
     */
    private final Authentication authentication;
    /**
     * These are session cookies for the HTTP report downloads. They are filled on the first print,
     * again after a download fails, and shared by printPickingUsingCurlLaser and printDOUsingCurl.
     */
    private List<String> cookies;
    
    /**
     * Null until getKodeGudangList succeeds, then reused for the life of the instance. A failed
     * search leaves it null, so the next load searches again.
     */
    private List<Object> kodeGudangList;

    /**
     * A bad server URL surfaces as MalformedURLException from the URL built inside the client's
     * initializer.
     */
    public AbstractWarehouseServices(Authentication authentication)
            throws MalformedURLException {
        this.authentication = authentication;
        // The anonymous subclass and its initializer block set the config once. The connection
        // timeout is 60 s. The reply timeout of 3,000,000 ms is 50 minutes, so a slow call blocks
        // its thread that long before failing.
        this.models = new XmlRpcClient() {
              {
                  setConfig(new XmlRpcClientConfigImpl() {
                      {
                          setServerURL(new URL(String.format("%s/xmlrpc/2/object",
                                  authentication.getUrl())));
                          setConnectionTimeout(60 * 1000);
                          setReplyTimeout(3000000);
                      }
                  });
              }
          };

        // Starting empty makes the first HTTP print log in before downloading.
        this.cookies = new ArrayList<>();
    }

    /**
     * Sends execute_kw with the database, uid and password ahead of the model, method, positional
     * args and keyword args. The raw result is returned, with XML-RPC arrays arriving as Object[]
     * and structs as maps, so callers cast it.
     */
    protected Object model_exec(String model, String method, List<Object> args,
            Map<String, Object> kwargs) throws XmlRpcException {
        return models.execute("execute_kw", Arrays.asList(WarehouseDashboardFX.DB, this.authentication.getUid(),
                this.authentication.getPassword(), model,
                method, args, kwargs));
    }

    protected Object model_exec(String model, String method, List<Object> args)
            throws XmlRpcException {
        // The map is empty and is sent as no keyword arguments.
        return model_exec(model, method, args, new HashMap<>());
    }

    /**
     * The domain is wrapped in one more list because it is the single positional argument of
     * search. The result is cast to Object[], giving the matching ids.
     */
    protected List<Object> searchPicking(List<Object> filter)
            throws XmlRpcException {
        return Arrays.asList((Object[]) model_exec("stock.picking", "search",
                Arrays.asList(filter)));
    }

    /**
     * The picking id is wrapped in a list as the record set, and the HTML text becomes the message
     * body. getAllPickingsDelegate later searches these bodies for print markers.
     */
    protected void logMessageToPicking(Integer pickingId, String message)
            throws XmlRpcException {
        model_exec("stock.picking", "message_post",
                Arrays.asList(Arrays.asList(pickingId), message));
    }

    /**
     * Used by the picking domain, by determineStatus and by checkDOIsValidated, so all three agree
     * on what counts as done.
     */
    protected abstract List<String> getValidatedStateName();

    /**
     * The domain is in prefix notation: location in kodeGudangList AND ((state assigned or
     * partially_available AND min_date <= scheduleDate) OR (state in the validated names AND
     * date_done <= scheduleDate AND date_done > validateLimitDate)). Ready pickings appear once
     * they are scheduled by the end of the UTC day. Validated ones appear only if they were done
     * after the end of the previous UTC day.
     */
    protected List<Object> getAllPickingsDomain(List<Object> kodeGudangList,
            String scheduleDate, String validateLimitDate) {
        return Arrays.asList("&",
                Arrays.asList("location_id", "in", kodeGudangList),
                "|",
                "&", Arrays.asList("state", "in", Arrays.asList("assigned",
                        "partially_available")),
                Arrays.asList("min_date", "<=", scheduleDate),
                "&", "&", Arrays.asList("state", "in", getValidatedStateName()),
                Arrays.asList("date_done", "<=", scheduleDate),
                Arrays.asList("date_done", ">", validateLimitDate)
        );
    }

    /**
     * In createPickingFromRead, pack_operation_product_ids become the PickingDetail entries,
     * min_date becomes the picking date and state becomes the status.
     */
    protected List<Object> getAllPickingsFields() {
        return Arrays.asList("name", "pack_operation_product_ids",
                "min_date", "state", "notif_report_printed", "company_id");
    }

    /**
     * Only "New" or "Done" come out here, and "Printed" is set later from messages. A missing
     * state is looked up as the empty string.
     */
    protected String determineStatus(Map<String, Object> readResult) {
        String status = "New";

        if (getValidatedStateName().contains(readResult.getOrDefault("state", ""))) {
            status = "Done";
        }

        return status;
    }

    /**
     * Each operation id becomes a PickingDetail carrying only that id, and getAllPickingDetail
     * fills in names and quantities later. A missing operation list throws NullPointerException in
     * the loop, which getAllPickingsDelegate turns into a failed load.
     */
    protected PickingList createPickingFromRead(Map<String, Object> readResult)
            throws ParseException {
        Object[] itemPickingIds = (Object[]) readResult.get("pack_operation_product_ids");
        List<PickingDetail> items = new ArrayList<>();

        for (Object obj : itemPickingIds) {
            items.add(new PickingDetail((Integer) obj));
        }

        // min_date arrives as a UTC string "yyyy-MM-dd HH:mm:ss", and parsing it in GMT gives the
        // right instant. A null or malformed value throws, which ends getAllPickingsDelegate, so
        // the caller keeps the list it had.
        String tanggalDO = (String) readResult.get("min_date");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date tanggalDOinDate = sdf.parse(tanggalDO);
        // The id and name are cast directly, so the record must carry them as Integer and String.
        PickingList pl = new PickingList((Integer) readResult.get("id"),
                (String) readResult.get("name"),
                items,
                tanggalDOinDate);
       
        // Status and company are set after construction, and determineCompany is the subclass hook
        // for the company.
        pl.setStatus(determineStatus(readResult));
        pl.setCompanyName(determineCompany(readResult));
        return pl;
    }

    protected abstract String getDeliveryNoteReportName();

    /**
     * validate reads the result as null, as a map naming the backorder wizard, or as a Boolean.
     */
    protected abstract Object validatePickingId(Integer pickingId)
            throws XmlRpcException;
    
    protected abstract Map<Integer, Boolean> checkPickingListPrinted(Integer[] pickingIds);

    /**
     * Returns TRUE only when a search for this id, limited to the validated states, finds a
     * record. Every RPC failure gives FALSE. The nil-response case is logged as a plain warning,
     * and other failures with the stack trace.
     */
    protected Boolean checkDOIsValidated(Integer pickingId) {
        try {
            List<Object> result = searchPicking(Arrays.asList("&",
                    Arrays.asList("id", "=", pickingId),
                    Arrays.asList("state", "in", getValidatedStateName())));
            if (result != null && result.size() > 0) {
                return Boolean.TRUE;
            }

        } catch (XmlRpcException xre) {

            // The same nil message that validate treats as success is read here as not validated,
            // so validate still goes on to call the server.
            if (xre.getMessage().contains("Failed to parse server's response: Unknown type: nil")) {
                LOGGER.warning(String.format("Server returns nil, assuming DO %d has not been validated",
                        pickingId));
                return Boolean.FALSE;
            }
            LOGGER.log(Level.WARNING,
                    String.format("XmlRpcException while rechecking status for picking id %d",
                            pickingId), xre);

            return Boolean.FALSE;
        }

        return Boolean.FALSE;

    }

    /**
     * Melakukan validate
     */
    @Override
    public Boolean validate(Integer pickingId) {
        LOGGER.info(String.format("Validating picking id=%d", pickingId));
        Profiler prof = Profiler.start(String.format("Validating picking %d",
                pickingId), LOGGER, Level.FINE);
        // An already validated picking returns TRUE before the Picking Done message is posted or
        // validatePickingId is called, so repeating validate does not post a second message.
        if (this.checkDOIsValidated(pickingId)) {
            LOGGER.warning(String.format("DO %d already validated", pickingId));
            return Boolean.TRUE;
        }

        try {
            LOGGER.fine("Log message to stock picking");
            // The time is formatted in the JVM's default zone, with milliseconds and the zone
            // name, for the message body.
            String currentDate = DateFormatUtils.format(new Date(),
                    "yyyy-MM-dd HH:mm:ss.SSS z");
            // The message is posted before validating, so it stays on the picking even when
            // validation then fails.
            logMessageToPicking(pickingId, "<P>Picking Done @" + currentDate + "</P>");
            LOGGER.fine("Calling do_new_transfer() on stock picking");
            Object hasil = validatePickingId(pickingId);

            // A null result counts as failure.
            if (hasil == null) {
                LOGGER.warning("Remote method returned nothing");
                return Boolean.FALSE;
            }
            // A map naming stock.backorder.confirmation means the server opened the backorder
            // wizard instead of answering directly. It is answered by calling
            // process_cancel_backorder on the wizard record given by res_id, which validates the
            // picking without a backorder.
            if (Util.asMapGetT(hasil, "res_model", "").equals("stock.backorder.confirmation")) {
                model_exec("stock.backorder.confirmation", "process_cancel_backorder",
                        Arrays.asList(Arrays.asList(Util.asMapGetT(hasil, "res_id", 0)),
                                new HashMap<>()));
                return Boolean.TRUE;
            } else if (hasil instanceof java.lang.Boolean) {
                if (Boolean.FALSE.equals(hasil)) {
                    LOGGER.severe("Validate method returns FALSE");
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            } else {
                LOGGER.warning(String.format("Unknown result of type %s: %s",
                        hasil.getClass().getName(),
                        hasil.toString()));
                return Boolean.FALSE;
            }
        } catch (XmlRpcException ex) {
            /**
             * Sering muncul case dimana faultCode tidak 0 di bawah, dimana
             * faultString-nya adalah Failed to parse server's response: Unknown
             * type: nil Karena itu di-treat success apabila ditemukan detail
             * di atas untuk berjaga-jaga terhadap bug ini.
             */
            if (ex.getMessage().contains("Failed to parse server's response: Unknown type: nil")) {
                LOGGER.fine("RPC raised 'nil type response'. Assuming success");
                return Boolean.TRUE;
            }
            LOGGER.log(Level.SEVERE, "RPC Exception", ex);
        } finally {
            // Runs for each return inside the try block, so every outcome after the
            // already-validated check is timed.
            prof.end().log();
        }

        // Reached only after an XmlRpcException whose message lacks the nil text.
        return Boolean.FALSE;
    }
    
    /**
     * Builds a domain that matches stock.location records by complete_name under "Physical
     * Locations/DC <cabang>/". With cabang "X" and WAREHOUSE_TYPE STOCK, it is one term for
     * "Physical Locations/DC X/Stock". PROMOTION matches Promotion or Promotions, and any other
     * type matches all three.
     */
    protected List<Object> createLocationFilter() {
        StringBuffer dcLocPrefix
            = new StringBuffer("Physical Locations/DC ")
                .append(authentication.getCabang())
                .append("/");
        // Every switch branch, the default included, replaces this empty list.
        List filter = Arrays.asList();   
        switch(WarehouseDashboardFX.WAREHOUSE_TYPE) {
            case PROMOTION:
               // One "|" joins the two spellings.
               filter = Arrays.asList("|",
                       Arrays.asList("complete_name", "=", 
                       new StringBuffer(dcLocPrefix)
                               .append("Promotion").toString()),
                    Arrays.asList("complete_name", "=", 
                       new StringBuffer(dcLocPrefix)
                               .append("Promotions").toString()));
               break;
            case STOCK:
                // A single term still needs the outer list, since the domain is a list of terms.
                filter = Arrays.asList(Arrays.asList("complete_name", "=", 
                       new StringBuffer(dcLocPrefix)
                               .append("Stock").toString()));
                break;
            default:
                // A prefix OR needs one operator fewer than it has terms, so three names take two
                // "|".
                filter = Arrays.asList(
                    "|",
                    "|",
                    Arrays.asList("complete_name", "=", 
                         new StringBuffer(dcLocPrefix)
                                 .append("Stock").toString()),
                    Arrays.asList("complete_name", "=",
                        new StringBuffer(dcLocPrefix)
                                .append("Promotion").toString()),
                    Arrays.asList("complete_name", "=",
                        new StringBuffer(dcLocPrefix)
                                .append("Promotions").toString())
                    );
        }
        return filter;
    }

    /**
     * The first successful call searches stock.location and caches the ids. Later calls return the
     * cache with no RPC, so a change of branch or warehouse type after that has no effect on this
     * instance.
     */
    public List<Object> getKodeGudangList()
            throws XmlRpcException {
        if(this.kodeGudangList==null) {
            LOGGER.fine("Mencari kode gudang");
            List<Object> filter = createLocationFilter();
            // Calls models.execute directly with the same arguments model_exec would send.
            this.kodeGudangList = Arrays.asList((Object[]) models.execute("execute_kw",
                    Arrays.asList(WarehouseDashboardFX.DB, this.authentication.getUid(),
                            this.authentication.getPassword(),
                            "stock.location",
                            "search", Arrays.asList(filter))));
        } else {
            LOGGER.fine("Menggunakan cache kode gudang");
        }
        return this.kodeGudangList;
    }

    /**
     * Mengambil semua hasil dari picking
     */
    @Override
    public List<PickingList> getAllPickings() {
        // Failures come back from the delegate as IllegalStateException, so callers can keep their
        // current list.
        return getAllPickingsDelegate();

    }
    
    protected abstract String determineCompany(Map<String, Object> readResult);

    /**
     * The steps run in this order: location ids, picking read, message scan, then sort. A failure
     * at any step throws instead of returning part of the list.
     */
    private List<PickingList> getAllPickingsDelegate() {
        LOGGER.fine("Mulai getAllPickingsDelegate()");
        List<PickingList> pickings = new ArrayList<>();
        try {
            // Called for its side effect of filling kodeGudangList, which the domain below reads
            // from the field.
            getKodeGudangList();
            LOGGER.fine("Mendapatkan List DO yang sudah di-boook");
            // Penting sekali!
            // Many2one field akan di-translate oleh xml rpc sebagai array of 2 element
            // berisi primary key dan display_name
            // Akan tetapi field many2many akan di-translate menjad integer 

            Date now = new Date();
            // Example: at 02:00 UTC on day D, scheduleDate is "D 23:59:59" and validateLimitDate
            // is "D-1 23:59:59", so validated pickings show only if they were done during day D.
            LocalDate ldate = LocalDate.now(ZoneOffset.UTC).minusDays(1);
            // The pattern keeps 23:59:59 as literal text, so this is today's UTC date at the end
            // of the day. validateLimitDate is yesterday in UTC with the same time, whatever the
            // JVM's zone. Validated pickings show only if they were done within that window.
            String scheduleDate = DateFormatUtils.format(now, "yyyy-MM-dd 23:59:59",
                    TimeZone.getTimeZone("UTC"));
            String validateLimitDate = ldate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd 23:59:59"));
            // search_read takes the domain as its one positional argument and the field list as a
            // keyword argument. Each record arrives as a map.
            List<Object> result = (Arrays.asList((Object[]) models.execute("execute_kw",
                    Arrays.asList(
                            WarehouseDashboardFX.DB,
                            this.authentication.getUid(),
                            this.authentication.getPassword(),
                            "stock.picking", "search_read",
                            Arrays.asList(getAllPickingsDomain(kodeGudangList,
                                    scheduleDate, validateLimitDate)),
                            new HashMap<String, Object>() {
                        {
                            put("fields", getAllPickingsFields());
                        }
                    }))));
            // The count logged is the number of records returned, before non-map entries are
            // skipped.
            LOGGER.fine(String.format("Membaca hasil rpc: %d", result.size()));
            List<String> pickingCodes = new ArrayList<>();
            for (Object o : result) {
                // Entries that are not HashMap are skipped.
                if (o instanceof HashMap) {
                    PickingList pl = createPickingFromRead((HashMap) o);
                    pickings.add(pl);
                    // The names collected here are the record names the message search matches on.
                    pickingCodes.add(pl.getNomorPicking());
                }
            }

            LOGGER.fine("Memilah DO berdasarkan Message");

            // One search covers all loaded pickings. With no pickings, the name list is empty and
            // the search asks for names in an empty list.
            List<Object> pesan = searchMessageByOrderId(pickingCodes, models);

            // A picking becomes Printed only while it is still New, so Done pickings stay Done
            // whatever messages they carry. Names match case-insensitively. A message with a null
            // body throws NullPointerException, which ends the load as below.
            for (Object o : pesan) {
                if (o instanceof HashMap) {
                    HashMap message = (HashMap) o;
                    for (PickingList pl : pickings) {
                        // Each message is compared with every picking, so the scan makes messages
                        // times pickings comparisons.
                        if (pl.getNomorPicking().equalsIgnoreCase(
                                (String) message.get("record_name"))
                                && pl.getStatus().equals("New")
                                && (((String) message.get("body")).contains("Picking Printed")
                                || ((String) message.get("body")).contains("Delivery Order Printed"))) {
                            pl.setStatus("Printed");
                        }
                    }
                }
            }
        } catch (XmlRpcException | ParseException | NullPointerException ex) {
            // A partial list would look complete: the caller keeps the list it had instead.
            LOGGER.log(Level.SEVERE, null, ex);
            throw new IllegalStateException("Could not load the pickings", ex);
        }
        LOGGER.fine("Selesai mendapatkan list DO");
        LOGGER.fine("Mengurutkan DO");
        // Names are compared as strings, so "A/10" sorts before "A/9" because '1' comes before
        // '9'.
        Collections.sort(pickings, new Comparator<PickingList>() {
            @Override
            public int compare(PickingList o1, PickingList o2) {
                return o1.getNomorPicking()
                        .compareTo(o2.getNomorPicking());
            }
        });
        LOGGER.fine("Selesai getAllPickingsDelegate()");
        return pickings;
    }

    /**
     * Reads record_name and body of every mail.message whose record_name is one of the given
     * names. The domain does not restrict the model, so messages on any record sharing such a name
     * are returned too. The models parameter shadows the field, and the caller passes the field.
     */
    private List<Object> searchMessageByOrderId(List<String> pickingCode,
            XmlRpcClient models) throws XmlRpcException {
        List<Object> result = (Arrays.asList((Object[]) models.execute("execute_kw",
                Arrays.asList(
                        WarehouseDashboardFX.DB,
                        this.authentication.getUid(),
                        this.authentication.getPassword(),
                        "mail.message", "search_read",
                        Arrays.asList(Arrays.asList(Arrays.asList("record_name", "in", pickingCode))),
                        new HashMap<String, Object>() {
                    {
                        put("fields", Arrays.asList("record_name", "body"));
                    }
                }))));
        return result;

    }

    /**
     * Posts the same way as logMessageToPicking, but catches the RPC error and reports it as FALSE
     * instead of throwing.
     */
    @Override
    public Boolean postMessage(Integer pickingId, String message) {
        LOGGER.fine(String.format("Posting message to picking %d: '%s'",
                pickingId, message));
        try {
            models.execute("execute_kw",
                    Arrays.asList(WarehouseDashboardFX.DB, this.authentication.getUid(),
                            this.authentication.getPassword(),
                            "stock.picking", "message_post",
                            Arrays.asList(Arrays.asList(pickingId), message)));
        } catch (XmlRpcException ex) {
            LOGGER.log(Level.SEVERE, "Failed to post message", ex);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Calls action_finish_update on the picking. An RPC error is only logged, so callers get no
     * sign of failure, and the finished line is logged either way.
     */
    @Override
    public void setAllDone(Integer pickingId) {
        LOGGER.info(String.format("Set all done on picking id=%d", pickingId));
        try {
            models.execute("execute_kw",
                    Arrays.asList(
                            WarehouseDashboardFX.DB,
                            this.authentication.getUid(),
                            this.authentication.getPassword(), "stock.picking",
                            "action_finish_update",
                            Arrays.asList(Arrays.asList(pickingId))));
            
        } catch (XmlRpcException ex) {
            LOGGER.log(Level.SEVERE, "RPC Error", ex);
            
        }
        LOGGER.info(String.format("Set all done finished on picking id=%d", pickingId));
    }

    /**
     * Printing happens before the message is posted, and the local status changes only after both
     * succeed. Nothing is posted when the print is cancelled or fails. The posted text "Picking
     * Printed" is what getAllPickingsDelegate looks for in message bodies, so changing it stops
     * reloaded lists from showing the picking as Printed.
     */
    @Override
    public Boolean printPicking(PickingList pickingList) {
        try {
            Boolean printed;
            // USING_DOTMATRIX chooses between the HTTP PDF path with a print dialog and the
            // dot-matrix path, which loads item details first.
            if(!WarehouseDashboardFX.USING_DOTMATRIX) {
                LOGGER.fine(String.format("Print picking list %d - MULAI",pickingList.getId() ));
                printed = printPickingUsingCurlLaser(pickingList.getId());
                LOGGER.fine(String.format("Print picking list %d - SELESAI",pickingList.getId() ));
            } else {
                LOGGER.fine("Print dot matrix");
                printed = printUsingDotmatrix(pickingList);
            }
            if (!printed) {
                return Boolean.FALSE;
            }
            LOGGER.fine(String.format("Buat note Picking Printed %d - MULAI",pickingList.getId() ));
            logMessageToPicking(pickingList.getId(), "<P>Picking Printed</P>");
            LOGGER.fine(String.format("Buat note Picking Printed %d - SELESAI",pickingList.getId() ));
            // If posting the message fails after the paper has printed, the XmlRpcException leads
            // to FALSE and the local status stays as it was.
            pickingList.setStatus("Printed");
            return Boolean.TRUE;
        } catch (XmlRpcException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return Boolean.FALSE;
    }

    /**
     * Renders stock.report_picking through the report endpoint, whose reply map holds the PDF as
     * base64 under "result". It builds a fresh client and config on each call, so the object
     * client's timeouts do not apply.
     */
    private Boolean printUsingLaser(Integer pickingId) throws Exception {

        XmlRpcClientConfigImpl report_config = new XmlRpcClientConfigImpl();
        report_config.setServerURL(new URL(String.format("%s/xmlrpc/2/report",
                authentication.getUrl())));

        XmlRpcClient client = new XmlRpcClient();

        Map<String, Object> result = (Map<String, Object>) client.execute(
                report_config, "render_report",
                Arrays.asList(WarehouseDashboardFX.DB, this.authentication.getUid(),
                        this.authentication.getPassword(), "stock.report_picking",
                        Arrays.asList(pickingId)));
        byte[] report_data = DatatypeConverter.parseBase64Binary((String) result.get("result"));
        PrinterJob printJob = PrinterJob.getPrinterJob();
        if (printJob != null) {
            try (PDDocument doc = PDDocument.load(report_data)) {
                printJob.setPageable(new PDFPageable(doc));
                // Cancelling the dialog skips printing and returns FALSE.
                if (printJob.printDialog()) {
                    printJob.print();
                } else {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    // Escapes backslashes and quotes for use inside a JSON string literal
    private static String escapeJson(String value) {
        // A null value comes back null and is joined into the login body as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first, so the backslashes added before quotes are not doubled
        // again. For example, a"b becomes a\"b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * An answer that is not a PDF, such as an expired session's, fails this print and drops the
     * session cookies, so the next print logs in again.
     */
    private void requireReport(HttpURLConnection conn, URL dl) throws IOException {
        // getContentType sends the request if it has not been sent yet. String.valueOf turns a
        // missing type into "null", which also fails the check.
        if (!String.valueOf(conn.getContentType()).startsWith("application/pdf")) {
            cookies = new ArrayList<>();
            throw new IOException("No report from " + dl + ": HTTP " + conn.getResponseCode());
        }
    }

    /**
     * Logs in over HTTP only while cookies is empty, downloads the picking report as a PDF with
     * the first cookie, and prints it through a dialog. Login and download use
     * WarehouseDashboardFX.URL, not the URL from authentication.
     */
    private Boolean printPickingUsingCurlLaser(Integer pickingId) throws Exception {
        if (cookies.isEmpty()) {
            URL url = new URL(WarehouseDashboardFX.URL + "/web/session/authenticate");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // This is the JSON-RPC body for the login. The user name and password are escaped, and
            // the database name is inserted as it is.
            String input = "{\"params\": { \"context\":{},"
                    + "\"db\":\"" + WarehouseDashboardFX.DB + "\","
                    + "\"login\":\"" + escapeJson(this.authentication.getUserName()) + "\","
                    + "\"password\":\"" + escapeJson(this.authentication.getPassword()) + "\"},"
                    + "\"jsonrpc\":\"2.0\"}";

            try (OutputStream os = conn.getOutputStream()) {
                os.write(input.getBytes("UTF-8"));
            }
            // Reading the headers sends the request and waits for the reply. Only the Set-Cookie
            // list is kept, and both report download methods reuse it until a download fails.
            // Only its first entry is sent.
            cookies = conn.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<>());
            conn.disconnect();

        }
        URL dl = new URL(WarehouseDashboardFX.URL + "/report/pdf/stock.report_picking/" + pickingId);
        HttpURLConnection conn = (HttpURLConnection) dl.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        // An empty Set-Cookie list makes get(0) throw IndexOutOfBoundsException, which
        // printPicking catches as a failure.
        conn.setRequestProperty("Cookie", cookies.get(0));
        // The content type is checked before the body is read, so a non-PDF answer never reaches
        // PDDocument.load.
        requireReport(conn, dl);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream inputStream = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            // Copies the body in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // the data.
            bos.close();
        }
        conn.disconnect();

        byte[] report_data = bos.toByteArray();

        // Cancelling the dialog returns FALSE, so printPicking posts nothing.
        PrinterJob printJob = PrinterJob.getPrinterJob();
        if (printJob != null) {
            try (PDDocument doc = PDDocument.load(report_data)) {
                printJob.setPageable(new PDFPageable(doc));
                if (printJob.printDialog()) {
                    printJob.print();
                } else {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * FALSE when the printer could not be opened; printPicking then posts nothing.
     */
    private Boolean printUsingDotmatrix(PickingList pickingList) throws Exception {
        // Loaded details carry only operation ids, so names and quantities are fetched into the
        // same objects before the dot-matrix utility formats them. The returned list is the same
        // one and is not needed.
        getAllPickingDetail(pickingList.getItemPickingId());
        PrintDotMatrixUtil.printToLog(pickingList);
        return PrintDotMatrixUtil.print(pickingList);

    }

    /**
     * Retrieves the product detail of provided pickingDetail
     */
    @Override
    public List<PickingDetail> getAllPickingDetail(List<PickingDetail> pickingDetail) {
        List<Integer> pickingId = new ArrayList<>();
        // Collects the operation ids of the given details. An empty list asks the server for ids
        // in an empty list.
        pickingDetail.stream().forEach(pd -> pickingId.add(pd.getOperationId()));
        try {

            List<Object> result = (Arrays.asList((Object[]) models.execute("execute_kw",
                    Arrays.asList(WarehouseDashboardFX.DB, this.authentication.getUid(),
                            this.authentication.getPassword(),
                            "stock.pack.operation", "search_read",
                            Arrays.asList(Arrays.asList(Arrays.asList("id", "in", pickingId))),
                            new HashMap<String, Object>() {
                        {
                            put("fields", Arrays.asList("id", "product_id",
                                "qty_done", "product_qty"));
                        }
                    }))));
            // Each returned map is matched to every detail with the same operation id, so
            // duplicate details are all updated in place.
            result.stream().filter((o) -> (o instanceof HashMap)).forEach((o) -> {

                pickingDetail.stream().filter((pd) -> (pd.getOperationId().equals(((HashMap) o).get("id")))).forEach((pd) -> {
                    Object[] prod = (Object[]) ((HashMap) o).get("product_id");

                    // A many2one product arrives as an id and display-name pair. Any other length
                    // leaves the product id and name unchanged.
                    if (prod.length == 2) {
                        pd.setProductId(((Integer) prod[0]).toString());
                        pd.setName((String) prod[1]);
                    }
                    // Quantities arrive as Double and are truncated by intValue, so 2.9 becomes 2.
                    // A missing quantity throws NullPointerException, which is not caught here.
                    Double qty = (Double) ((HashMap) o).get("qty_done");
                    Double order = (Double) ((HashMap) o).get("product_qty");
                    pd.setQtyOrder(order.intValue());
                    pd.setQtyDone(qty.intValue());
                });
            });
        } catch (XmlRpcException ex) {
            LOGGER.log(Level.SEVERE, null, ex);

        }
        // The same list is returned, filled in place. After an RPC error it comes back as it was
        // passed.
        return pickingDetail;
    }

    @Override
    public Boolean save(PickingList pickingList) {
        Boolean result = Boolean.TRUE;
        LOGGER.info(String.format("Saving picking result for id %d",
                pickingList.getId()));
        // Only details whose done quantity differs from qtyAsli are written. Objects.equals treats
        // two nulls as equal.
        List<PickingDetail> pickingDetails = pickingList.getItemPickingId().stream()
                .filter(p -> !Objects.equals(p.getQtyDone(), p.getQtyAsli())).
                collect(Collectors.toList());

        // Once changes are present, the result starts FALSE and turns TRUE only after both the
        // write and the message post succeed.
        if (!pickingDetails.isEmpty()) {
            result = Boolean.FALSE;
            StringBuilder message = new StringBuilder();
            try {
                List qtyThatChange = new ArrayList<>();
                for (PickingDetail p : pickingDetails) {
                    Map qtyMap = new HashMap<String, Double>() {
                        {
                            put("qty_done", p.getQtyDone().doubleValue());

                        }
                    };
                    // Each change is the one2many write triple [1, operation id, {qty_done}],
                    // which updates only that linked operation. Example: two changed lines give
                    // two triples in one write and two paragraphs in one message.
                    Object[] content = new Object[]{1, p.getOperationId(),
                        qtyMap
                    };
                    qtyThatChange.add(content);
                    message.append("<P>Change done quantity of ").append(p.getName())
                            .append(" to ").append(p.getQtyDone()).append("</P>");
                }
                LOGGER.fine("Setting qty Done");
                Profiler prof = Profiler.start(String.format("Saving picking id %d",
                        pickingList.getId()));
                models.execute("execute_kw",
                        Arrays.asList(WarehouseDashboardFX.DB, this.authentication.getUid(),
                                this.authentication.getPassword(),
                                "stock.picking", "write",
                                Arrays.asList(Arrays.asList(pickingList.getId()),
                                        new HashMap<String, Object>() {
                                    {
                                        put("pack_operation_product_ids", qtyThatChange);

                                    }
                                })));
                // Each changed detail appended a paragraph, so the message is non-empty whenever
                // this point is reached.
                if (!message.toString().isEmpty()) {
                    LOGGER.fine("Logging qty change message");
                    models.execute("execute_kw",
                            Arrays.asList(WarehouseDashboardFX.DB, this.authentication.getUid(),
                                    this.authentication.getPassword(),
                                    "stock.picking", "message_post",
                                    Arrays.asList(Arrays.asList(pickingList.getId()),
                                            message.toString())));
                    result = Boolean.TRUE;
                }
                prof.end().log(LOGGER, Level.FINE);
            } catch (XmlRpcException ex) {
                LOGGER.log(Level.SEVERE, "RPC Exception", ex);
                result = Boolean.FALSE;
            }
        } else {
            // With nothing changed, the result stays TRUE and no RPC is made.
            LOGGER.info("No change on quantities");
        }
        return result;
    }

    /**
     * With no PickingList, pickingName stays null, so nothing is printed, nothing is posted and
     * FALSE is returned.
     */
    @Override
    public Boolean printDO(Integer pickingId) {
        try {
            return printDOUsingCurl(pickingId, null);
        } catch (XmlRpcException | PrintException
                | PrinterException | NullPointerException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return Boolean.FALSE;
    }

    @Override
    public Boolean printDO(Integer pickingId, PickingList aPicking)
            throws PrintException {
        // A PrintException for a missing printer is not caught here, unlike in the one-argument
        // form, and reaches the caller.
        try {
            return printDOUsingCurl(pickingId, aPicking);
        } catch (XmlRpcException | PrinterException | NullPointerException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return Boolean.FALSE;
    }
    
    /**
     * Returns TRUE when lpr took the job. FALSE when it cannot be started, writing to it fails or
     * it ends with an error.
     */
    private Boolean printToLpr(byte[] report_data, String printerName) {
        // Sends the report to the named printer queue through lpr, with the media option shown.
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/lpr", "-P",
                printerName, "-o", "media=PTIDN");
        Process p = null;
                
        try {
            LOGGER.log(Level.INFO, "Printing through LPR to " + printerName);
            for (String s : pb.command()) {
                LOGGER.log(Level.INFO, "command: " + s);
            }
            p = pb.start();
            // Writing and closing the process input gives lpr the whole job. Its output and error
            // streams are closed unread.
            p.getOutputStream().write(report_data);
            p.getOutputStream().write(0x04);
            p.getOutputStream().flush();
            p.getOutputStream().close();
            p.getInputStream().close();
            p.getErrorStream().close();
            LOGGER.log(Level.INFO, "Printing through LPR done");
            // waitFor blocks until lpr exits, and only exit code 0 counts as success.
            return p.waitFor() == 0;
        } catch (IOException | InterruptedException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            // On failure, the process is destroyed if it was started.
            if (p != null) {
                p.destroy();
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Prints the PDF to the given job on a 612 by 864 point page, which is 8.5 by 12 inches at 72
     * points per inch. The imageable area starts 18 and 36 points in and measures 594 by 828, and
     * since 18 + 594 = 612 and 36 + 828 = 864, there is no right or bottom margin. Every page uses
     * this format and is scaled to fit.
     */
    private Boolean printToJavaPrint(byte[] report_data,
            PrinterJob printJob) throws IOException, PrinterException {

        try (PDDocument doc = PDDocument.load(report_data)) {

            Paper paper = new Paper();
            paper.setSize(612.0, 864.0);
            paper.setImageableArea(18.0, 36.0, 594.0, 828.0);
            PageFormat pf = new PageFormat();
            pf.setPaper(paper);
            Book book = new Book();
            book.append(new PDFPrintable(doc, Scaling.SCALE_TO_FIT), pf,
                    doc.getNumberOfPages());
            printJob.setPageable(book);
            printJob.print();

        }
        return Boolean.TRUE;
    }

    /**
     * Logs in only while cookies is empty, downloads the subclass's delivery-note report as a PDF,
     * picks a printer by company name and hands the bytes to lpr. The download happens even
     * without a PickingList, but printing and the message need the picking name.
     */
    private Boolean printDOUsingCurl(Integer pickingId, PickingList aPicking)
            throws XmlRpcException, PrintException, PrinterException,
            NullPointerException, MalformedURLException, FileNotFoundException,
            IOException {
        String pickingName = null;
        String partnerName = null;
        String companyName = null;

        if (aPicking != null) {
            pickingName = aPicking.getNomorPicking();
            partnerName = aPicking.getPartnerName();
            companyName = aPicking.getCompanyName();
        }

        if (cookies.isEmpty()) {
            URL url = new URL(WarehouseDashboardFX.URL + "/web/session/authenticate");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            String input = "{\"params\": { \"context\":{},"
                    + "\"db\":\"" + WarehouseDashboardFX.DB + "\","
                    + "\"login\":\"" + escapeJson(this.authentication.getUserName()) + "\","
                    + "\"password\":\"" + escapeJson(this.authentication.getPassword()) + "\"},"
                    + "\"jsonrpc\":\"2.0\"}";

            try (OutputStream os = conn.getOutputStream()) {
                os.write(input.getBytes("UTF-8"));
            }
            cookies = conn.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<>());
            conn.disconnect();

        }
        // The path is /report/pdf/ followed by the name from getDeliveryNoteReportName and the
        // picking id.
        URL dl = new URL(WarehouseDashboardFX.URL + "/report/pdf/" + getDeliveryNoteReportName() + "/" + pickingId);
        HttpURLConnection conn = (HttpURLConnection) dl.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Cookie", cookies.get(0));
        requireReport(conn, dl);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream inputStream = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            bos.close();
        }
        conn.disconnect();

        byte[] report_data = bos.toByteArray();

        PrinterJob printJob = PrinterJob.getPrinterJob();

        Boolean printed = Boolean.FALSE;
        if (printJob != null && pickingName != null) {
            String printerName = null;

            // A company name containing PARAMA in any case selects PRINTER_PARAMA, and every other
            // name selects PRINTER_PARAGON. A null company name throws NullPointerException, which
            // printDO catches.
            if (companyName.toUpperCase().contains("PARAMA")) {

                printerName = WarehouseDashboardFX.PRINTER_PARAMA;
            } else {
                printerName = WarehouseDashboardFX.PRINTER_PARAGON;
            }

            // The print service lookup confirms the printer exists. A missing printer throws
            // PrintException before lpr runs.
            PrintService service
                    = PrintUtility.findPrintService(printerName);
            if (service == null) {
                throw new PrintException("Printer " + printerName + " not found");
            }
            printJob.setPrintService(service);
            LOGGER.log(Level.FINE, "Printing " + pickingName + "["
                    + companyName + "] to " + printerName);

            // The bytes go to lpr by printer name, and printJob is not used to print here.
            printed = printToLpr(report_data, printerName);
        }
        // This is posted only when lpr took the report. The two markers are what the picking list
        // reads to show Printed.
        if (!printed) {
            return Boolean.FALSE;
        }
        logMessageToPicking(pickingId, "<P>Picking Printed</P><P>Delivery Order Printed</P>");

        return Boolean.TRUE;

    }

    /**
     * Renders the delivery-note report through the report endpoint and preselects DO_PRINTER when
     * that service is found. It then prints through a dialog on a 612 by 864 point page, with the
     * whole page imageable and pages shrunk but not enlarged.
     */
    private void printDOUsingXML(Integer pickingId) throws XmlRpcException,
            PrinterException, NullPointerException, MalformedURLException,
            FileNotFoundException, IOException {
        XmlRpcClientConfigImpl report_config = new XmlRpcClientConfigImpl();
        report_config.setServerURL(new URL(String.format("%s/xmlrpc/2/report",
                this.authentication.getUrl())));

        XmlRpcClient client = new XmlRpcClient();

        Map<String, Object> result = (Map<String, Object>) client.execute(report_config,
                "render_report",
                Arrays.asList(WarehouseDashboardFX.DB, this.authentication.getUid(),
                        this.authentication.getPassword(), getDeliveryNoteReportName(),
                        Arrays.asList(pickingId)));
        byte[] report_data = DatatypeConverter.parseBase64Binary((String) result.get("result"));
        PrinterJob printJob = PrinterJob.getPrinterJob();
        if (printJob != null) {
            // When DO_PRINTER is unset or not found, the dialog opens with the job's default
            // printer.
            if (WarehouseDashboardFX.DO_PRINTER != null) {
                PrintService service
                        = PrintUtility.findPrintService(WarehouseDashboardFX.DO_PRINTER);
                if (service != null) {
                    printJob.setPrintService(service);
                }
            }
            PDDocument doc = PDDocument.load(report_data);
            if (printJob.printDialog()) {
                Paper paper = new Paper();
                paper.setSize(612.0, 864.0);
                paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
                PageFormat pf = new PageFormat();
                pf.setPaper(paper);
                Book book = new Book();
                book.append(new PDFPrintable(doc, Scaling.SHRINK_TO_FIT), pf,
                        doc.getNumberOfPages());
                printJob.setPageable(book);
                printJob.print();
            }
            doc.close();

        }
        logMessageToPicking(pickingId, "<P>Picking Printed</P><P>Delivery Order Printed</P>");
    }

    /**
     * Writes the picking name and each detail's name, product id and ordered quantity to standard
     * output, then posts the Picking Printed marker. Unlike printPicking, it does not change the
     * local status.
     */
    public Boolean directPrintPicking(PickingList pickingList) {

        try {
            System.out.println(pickingList.getNomorPicking());
            for (PickingDetail pd : pickingList.getItemPickingId()) {
                System.out.println(pd.getName() + " " + pd.getProductId() + " " + pd.getQtyOrder());
            }
            logMessageToPicking(pickingList.getId(), "<P>Picking Printed</P>");
            return Boolean.TRUE;
        }
        catch (XmlRpcException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        return Boolean.FALSE;
    }
}

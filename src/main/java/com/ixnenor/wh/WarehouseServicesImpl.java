/*
 * Connects the warehouse dashboard to the server's stock data over XML-RPC and plain HTTP: it
 * loads pending and recently done pickings with their operation lines, writes changed done
 * quantities, validates pickings and prints picking lists and delivery notes. Record reads and
 * writes go through the shared models client, each carrying the uid and password from
 * authentication. Print status lives on the server as messages posted on the picking, and
 * getAllPickingsDelegate reads their marker texts back to tell New from Printed. PDF reports are
 * fetched over HTTP with a session cookie from a JSON login, kept in cookies across print calls
 * until requireReport clears it. The branch's location ids are searched once and cached in
 * kodeGudangList for every later picking query.
 */
package com.ixnenor.wh;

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
 * Each instance keeps its own XML-RPC client, location cache and session cookies, so a cached
 * location list or login cookie is shared only between calls on the same instance.
 */
public class WarehouseServicesImpl implements WarehouseServices {

    private final Logger LOGGER = Logger.getLogger(WarehouseServicesImpl.class.getName());
    /**
     * Client bound to the base URL plus /xmlrpc/2/object; every execute_kw call in this class is
     * made on it, with DB, uid and password as its first three arguments.
     */
    private final XmlRpcClient models;

    /**
     * Supplies the base URL for the XML-RPC endpoints, the uid and password for execute_kw, the
     * user name for the HTTP login and the branch code used in the location search. The HTTP
     * report downloads use WarehouseDashboardFX.URL instead of this URL.
     */
    private final Authentication authentication;
    /**
     * Starts empty, which triggers a login before the first report download. After that it holds
     * the Set-Cookie values from that login until a download fails, and only the first one is
     * sent.
     */
    private List<String> cookies;
    /**
     * Ids of the stock locations for this branch, filled by the first successful getKodeGudangList
     * call and then reused. Null means not searched yet, while an empty list is a finished search
     * that matched nothing and is not repeated.
     */
    private List<Object> kodeGudangList;

    /**
     * The client configuration is set in instance initializer blocks of anonymous subclasses; a
     * malformed base URL makes the URL constructor throw out of this constructor. With these
     * values a call fails after 60,000 ms without a connection, but may wait up to 3,000,000 ms
     * for the reply once connected.
     */
    public WarehouseServicesImpl(Authentication authentication) throws MalformedURLException {
        this.authentication = authentication;
        this.models = new XmlRpcClient() {
            {
                setConfig(new XmlRpcClientConfigImpl() {
                    {
                        setServerURL(new URL(String.format("%s/xmlrpc/2/object", authentication.getUrl())));
                        setConnectionTimeout(60 * 1000);   // 1 min
                        setReplyTimeout(50 * 60 * 1000);   // 50 minutes
                    }
                });
            }
        };
        // An empty list makes the first report download log in before fetching.
        this.cookies = new ArrayList<>();
    }

    // Escape karakter khusus agar nilai aman disisipkan ke string JSON
    private static String jsonEscape(Object value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would itself be doubled. For example the text a"b becomes a\"b,
        // and a trailing single backslash becomes two. String.valueOf turns null into the four
        // letters null.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns TRUE when the picking is already done, when the transfer call replies TRUE, or when
     * any call raises the nil-reply parse error; every other reply or error gives FALSE. The steps
     * run in order: status check, a timestamp message, then do_new_transfer, so the message is
     * posted even when the transfer afterwards fails.
     */
    @Override
    public Boolean validate(Integer pickingId) {
        LOGGER.info(String.format("Validating picking id=%d", pickingId));
        Profiler prof = Profiler.start("Validating picking " + pickingId, LOGGER, Level.FINE);
        List<Object> result;
        // Searching for the id and state done together returns the id only if this picking is
        // already done, so a non-empty result means there is nothing left to validate.
        try {
            // Langsung ke search server
            result = Arrays.asList((Object[]) models.execute("execute_kw", Arrays.asList(
                    WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                    "stock.picking", "search", Arrays.asList(
                            Arrays.asList(
                                    "&",
                                    Arrays.asList("id", "=", pickingId),
                                    Arrays.asList("state", "=", "done")
                            )
                    )
            )));

            if (!result.isEmpty()) {
                LOGGER.info(String.format("Picking id %d already validated", pickingId));
                prof.end().log();
                return Boolean.TRUE;
            }

        } catch (XmlRpcException ex) {
            // Server mengembalikan nil yang tidak bisa di-parse
            if (ex.getMessage().contains("Failed to parse server's response: Unknown type: nil")) {
                // A nil reply from the status search is also treated as already validated, so the
                // message and the transfer are skipped.
                prof.end().log();
                return Boolean.TRUE; // Assume validation has been done, or possibly it does not need validation?
            } else {
                LOGGER.log(Level.WARNING,
                        String.format("XmlRpcException while rechecking status for picking id=%d", pickingId),
                        ex);
            }
            // Any other failure of the status check gives FALSE before anything is written to the
            // picking.
            return Boolean.FALSE;
        }

        try {

            // Post message penanda waktu picking selesai
            LOGGER.fine("Log message to stock picking");
            // The timestamp uses this machine's default time zone, with the zone abbreviation
            // added by the z pattern letter, and millisecond precision.
            String currentDate = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS z");
            // The reply of the message post is not checked; if it throws, the catch below decides
            // the outcome and the transfer is not attempted.
            models.execute("execute_kw", Arrays.asList(
                    WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                    "stock.picking", "message_post",
                    Arrays.asList(
                            Arrays.asList(pickingId),
                            "<P>Picking Done @" + currentDate + "</P>"
                    )
            ));

            // Tembak method untuk validasi di odoo server
            LOGGER.fine("Calling do_new_transfer() on stock picking");
            // The reply decides the outcome: Boolean TRUE gives TRUE, a map with res_model is a
            // window action that is not opened here, and FALSE, null or any other type counts as
            // failure.
            Object hasil = models.execute("execute_kw", Arrays.asList(
                    WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                    "stock.picking", "do_new_transfer",
                    Arrays.asList(
                            Arrays.asList(pickingId),
                            new HashMap()
                    )
            ));

            // Cek, apakah perlu view action?
            if (hasil != null) {
                // Hasil berupa action (berisi key 'res_model') tidak diharapkan di sini,
                // maka dicatat ke log dan dianggap gagal.
                if (hasil instanceof HashMap
                        && ((HashMap<String, Object>) hasil).containsKey("res_model")) {
                    // Only the model name of the action is logged; the rest of the action is
                    // discarded.
                    String resModel = (String) ((HashMap<String, Object>) hasil).get("res_model");
                    LOGGER.warning(String.format("Got unexpected response with res_model='%s'", resModel));
                    // TODO: Deteksi apakah perlu ditangani
                    return Boolean.FALSE; // atau ditangani

                } else if (hasil instanceof Boolean) {
                    // Boolean.equals compares by value, so a FALSE decoded from the reply matches
                    // even if it is a different object than Boolean.FALSE.
                    if (hasil.equals(Boolean.FALSE)) {
                        LOGGER.warning("Remote method returned FALSE");
                        // TODO: Tangani
                        return Boolean.FALSE;
                    } else {
                        prof.end().log();
                        return Boolean.TRUE;
                    }

                } else {
                    LOGGER.warning(String.format("Unknown result of type %s: %s", hasil.getClass().getName(), hasil.toString()));
                    return Boolean.FALSE;
                }

            } else {   // if(hasil == null)
                // Indikasi error
                LOGGER.warning("Remote method returned nothing");
                return Boolean.FALSE;
            }

        } catch (XmlRpcException ex) {
            // Server mengembalikan nil yang tidak bisa di-parse
            if (ex.getMessage().contains("Failed to parse server's response: Unknown type: nil")) {
                // Here the nil reply comes from message_post or do_new_transfer, and it is treated
                // as a successful transfer.
                LOGGER.fine("RPC raised 'nil type response'. Assuming success");
                prof.end().log();
                return Boolean.TRUE;
            } else {
                LOGGER.log(Level.SEVERE, "RPC Exception", ex);
                return Boolean.FALSE;
            }
        }
    }

    /**
     * Builds a domain for the branch from authentication.getCabang(), runs one stock.location
     * search and caches the ids. Each location name is tried in two spellings, with and without
     * spaces around the slashes, joined by the prefix OR operator.
     */
    public List<Object> getKodeGudangList() throws XmlRpcException {
        if (kodeGudangList == null) {
            LOGGER.fine("Mencari kode gudang");
            List searchControl;
            // The warehouse type decides which locations count as this warehouse: the promotion
            // location, the stock location, or for any other type both.
            switch (WarehouseDashboardFX.WAREHOUSE_TYPE) {
            	case PROMOTION:
           			searchControl = Arrays.asList(
           					"|",
           					Arrays.asList("complete_name", "=", "Physical Locations / DC " + authentication.getCabang() + " / Promotions"),
           					Arrays.asList("complete_name", "=", "Physical Locations/DC " + authentication.getCabang() + "/Promotions")
           							);
                	break;
            	case STOCK:
           			searchControl = Arrays.asList(
           					"|",
           					Arrays.asList("complete_name", "=", "Physical Locations / DC " + authentication.getCabang() + " / Stock"),
           					Arrays.asList("complete_name", "=", "Physical Locations/DC " + authentication.getCabang() + "/Stock")
           							);
            		break;
            	default:
            		// Three prefix OR operators combine the four names that follow, so a location
            		// matching any one of the four spellings is found.
            		searchControl = Arrays.asList(
            				"|","|","|",
            				Arrays.asList("complete_name", "=", "Physical Locations / DC " + authentication.getCabang() + " / Stock"),
            				Arrays.asList("complete_name", "=", "Physical Locations / DC " + authentication.getCabang() + " / Promotions"),
            				Arrays.asList("complete_name", "=", "Physical Locations/DC " + authentication.getCabang() + "/Stock"),
            				Arrays.asList("complete_name", "=", "Physical Locations/DC " + authentication.getCabang() + "/Promotions")
           							);
            		break;
            	
            }
            
            // If the search throws, kodeGudangList stays null and the next call searches again; an
            // empty result is cached like any other.
            kodeGudangList = Arrays.asList((Object[]) models.execute("execute_kw", Arrays.asList(
                    WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                    "stock.location", "search",
                    Arrays.asList(
                            searchControl
                    )
            )));
        } else {
            LOGGER.fine("Menggunakan cache kode gudang");
        }
        // The same list object is returned on every later call, so all callers share it.
        return kodeGudangList;
    }

    /**
     * Every call builds a new list from the server; an IllegalStateException from the delegate
     * passes straight through to the caller.
     */
    @Override
    public List<PickingList> getAllPickings() {
        return getAllPickingsDelegate();
    }

    /**
     * Chooses the company label for a picking from its read fields, where the server sends false
     * rather than null for an empty field. With SPINOFF set, the name in company_id is used first
     * and a do_ref value then overrides it: do_ref PRM/001 gives the PRM label and any other
     * do_ref the other label. Without SPINOFF only the picking name is tested with the same
     * prefix; when no tested field has a value the result stays N/A.
     */
    private String determineCompany(Map<String, Object> source) {
        String company = "N/A";
        if (WarehouseDashboardFX.SPINOFF) {
            if (source.get("company_id") != null && !(source.get("company_id") instanceof Boolean)) {
                // company_id arrives as an array of id and display name, so index 1 is the name.
                Object companyId[] = (Object[]) source.get("company_id");
                company = companyId[1].toString();
            }
            if (source.get("do_ref") != null && !(source.get("do_ref") instanceof Boolean)) {
                String doRef = (String) source.get("do_ref");
                if (doRef.startsWith("PRM/")) {
                    company = "PARAMA";
                } else {
                    company = "PARAGON";
                }
            }
        } else {
            if (source.get("name") != null && !(source.get("name") instanceof Boolean)) {
                String name = (String) source.get("name");
                if (name.startsWith("PRM/")) {
                    company = "PARAMA";
                } else {
                    company = "PARAGON";
                }
            }
        }
        return company;
    }

    /**
     * Builds the list in two parts: pending pickings (assigned or partially_available, with
     * min_date up to the end of today) and pickings done within the last day. An error ends the
     * collection with an exception, so the caller keeps the list it had.
     */
    private List<PickingList> getAllPickingsDelegate() {
        LOGGER.fine("Mulai getAllPickingsDelegate()");
        // Both queries append to this one list, which is sorted by picking number at the end.
        List<PickingList> pickings = new ArrayList<>();

        try {

            // CATATAN:
            //    - Prosesnya adalah, search/read order untuk mendapatkan list yang sudah
            //      dibooking (state = assigned). Buat tampil sebagai 'New' di aplikasi.
            //      Kemudian, message untuk nomor-DO tersebut di-search/read lagi.
            //      Untuk masing-masing item dicek code/nomor-DO pada message body yang
            //      memiliki salah satu string. Jika berisi, maka nomor-DO tersebut pada
            //      aplikasi ditampilkan sebagai 'Printed'. Bila tidak berisi, biarkan
            //      sebagai 'New'.
            //
            //    - Selain itu, pembentukan PickingList dilakukan pada search/read order
            
            List<Object> kodeGudang = getKodeGudangList();

            LOGGER.fine("Mendapatkan List DO yang sudah di-boook");
            Date now = new Date();
            // Yesterday in UTC, used only to build startDate for the done query below.
            LocalDate ldate = LocalDate.now(ZoneOffset.UTC).minusDays(1);
            // scheduleDate is today's UTC date with the time written as the literal 23:59:59, so
            // min_date values up to the last second of today, including overdue earlier dates,
            // pass the filter.
            String scheduleDate = DateFormatUtils.format(now,
                    "yyyy-MM-dd 23:59:59", TimeZone.getTimeZone("UTC"));
            // All three conditions must hold: the source location is one of the cached branch
            // locations, the state is assigned or partially available, and min_date is not after
            // the end of today. Results come ordered by name.
            List<Object> result = Arrays.asList((Object[]) models.execute("execute_kw", Arrays.asList(
                    WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                    "stock.picking", "search_read",
                    Arrays.asList(
                            Arrays.asList( // InternalDomain
                                    "&",
                                    Arrays.asList("location_id", "in", kodeGudang),
                                    Arrays.asList( // InternalDomain(state)
                                            "state", "in", new Object[]{"assigned", "partially_available"}
                                    ),
                                    Arrays.asList("min_date", "<=", scheduleDate)
                            ) // End of InternalDomain
                    ),
                    new HashMap<String, Object>() {
                {
                    // Only these fields are requested, yet the loop below also reads id from each
                    // row.
                    put("fields", Arrays.asList("name", "message_ids", "pack_operation_product_ids", "min_date", "notif_report_printed", "do_ref", "company_id"));
                    put("order", "name");
                }
            })));

            
            // Penjelasan Teknis
            // ~~~~~~~~~~~~~~~~~~~~
            // 1. Cari semua DO, urutkan berdasarkan nomor-DO.
            // 2. Secara default statusnya adalah 'New', atau 'Printed' bila
            //    `notif_report_printed` bernilai true.
            // 3. Pilah berdasarkan pesan. Pesan yang mengandung string 
            //    'Picking Printed' atau 'Delivery Order Printed' memiliki status 'Printed'.
            // 
            LOGGER.fine(String.format("Memilah DO new dan Printed: %d", result.size()));
            // Picking numbers collected here feed the single message search that follows.
            List<String> pickingCodes = new ArrayList<>();
            for (Object o : result) {
                if (o instanceof HashMap) {
                    HashMap readResult = (HashMap) o;
                    // Each operation id becomes a PickingDetail holding only that id; names and
                    // quantities are filled by getAllPickingDetail.
                    Object[] itemPickingIds = (Object[]) readResult.get("pack_operation_product_ids");
                    List<PickingDetail> items = new ArrayList<>();
                    for (Object obj : itemPickingIds) {
                        items.add(new PickingDetail((Integer) obj));
                    }
                    String tanggalDO = (String) readResult.get("min_date");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // The stored string has no zone and is read as GMT, so a min_date of day D
                    // 07:00:00 becomes 07:00 UTC on day D.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date tanggalDOinDate = sdf.parse(tanggalDO);
                    PickingList pl = new PickingList((Integer) readResult.get("id"), (String) readResult.get("name"), items, tanggalDOinDate);
                    pl.setStatus("New");
                    // The printed flag from the server sets Printed directly; the message check
                    // below can only move a picking from New to Printed, never back.
                    if ((Boolean) readResult.get("notif_report_printed")) {
                        pl.setStatus("Printed");
                    }
                    pl.setCompanyName(determineCompany(readResult));
                    if (readResult.get("other_partner_id") != null
                            && !(readResult.get("other_partner_id") instanceof Boolean)) {
                        Object[] partnerId = (Object[]) readResult.get("other_partner_id");
                        pl.setPartnerName(partnerId[1].toString());
                    }
                    pickings.add(pl);
                    pickingCodes.add(pl.getNomorPicking());
                }
            }
            
            LOGGER.fine("Memilah DO berdasarkan Message");
            // One search covers every pending picking; messages are then matched to pickings by
            // record_name, compared without regard to case.
            List<Object> pesan = searchMessageByOrderId(pickingCodes, models);

            for (Object o : pesan) {
                if (o instanceof HashMap) {
                    HashMap message = (HashMap) o;
                    for (PickingList pl : pickings) {
                        // Each message is checked against every picking, so the work grows with
                        // the number of messages times the number of pickings.
                        if (pl.getNomorPicking().equalsIgnoreCase((String) message.get("record_name"))) {
                            // A New picking becomes Printed when any of its messages contains
                            // either marker text, which printPicking, printDOUsingCurl and
                            // directPrintPicking post.
                            if (pl.getStatus().equals("New")
                                    && (((String) message.get("body")).contains("Picking Printed")
                                    || ((String) message.get("body")).contains("Delivery Order Printed"))) {
                                pl.setStatus("Printed");
                            }
                            if (pl.getStatus().equals("Printed")
                                    && ((String) message.get("body")).contains("Picking Printed")) {
                                pl.setStatus("Printed");
                            }
                        }
                    }
                }
            }

            LOGGER.fine("Mendapatkan list DO yang sudah DONE");
            // startDate is yesterday at 23:59:59, and the done query keeps date_done greater than
            // that and at most scheduleDate. If today is day D, the window is D-1 23:59:59
            // (exclusive) to D 23:59:59, which is one day. ldate and scheduleDate are both taken in
            // UTC.
            String startDate = ldate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd 23:59:59"));

            // Done pickings of the same locations whose date_done lies in the one-day window; both
            // min_date and date_done are requested because either may become the displayed date.
            List<Object> resultDone = Arrays.asList((Object[]) models.execute("execute_kw", Arrays.asList(
                    WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                    "stock.picking", "search_read",
                    Arrays.asList(
                            Arrays.asList( // InternalDomain
                                    "&",
                                    Arrays.asList("location_id", "in", kodeGudang),
                                    Arrays.asList("state", "=", "done"),
                                    Arrays.asList("date_done", "<=", scheduleDate),
                                    Arrays.asList("date_done", ">", startDate)
                            ) // End of InternalDomain
                    ),
                    new HashMap<String, Object>() {
                {
                    put("fields", Arrays.asList("name", "message_ids", "pack_operation_product_ids", "date_done", "min_date", "notif_report_printed", "do_ref", "company_id"));
                    put("order", "name");
                }
            })));

            for (Object o : resultDone) {
                if (o instanceof HashMap) {
                    HashMap readResult = (HashMap) o;
                    Object[] itemPickingIds = (Object[]) readResult.get("pack_operation_product_ids");
                    List<PickingDetail> items = new ArrayList<>();
                    for (Object obj : itemPickingIds) {
                        items.add(new PickingDetail((Integer) obj));
                    }
                    String tanggalDO = "";
                    //min date doesn't exist
                    if ((readResult.get("min_date")) instanceof Boolean) {
                        // date_done cannot be empty here because the query filters on it, so it
                        // serves as the fallback date.
                        tanggalDO = (String) readResult.get("date_done");
                    } else {
                        tanggalDO = (String) readResult.get("min_date");
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date tanggalDOinDate = sdf.parse(tanggalDO);
                    PickingList pl = new PickingList((Integer) readResult.get("id"), (String) readResult.get("name"), items, tanggalDOinDate);

                    // Done pickings keep status Done whatever their messages say, because the
                    // message loop ran before they were added; the printed flag is kept separately
                    // on the actionable property.
                    pl.setStatus("Done");
                    pl.getActionableProperty().setDoPrinted((Boolean) readResult.get("notif_report_printed"));

                    pl.setCompanyName(determineCompany(readResult));
                    if (readResult.get("other_partner_id") != null
                            && !(readResult.get("other_partner_id") instanceof Boolean)) {
                        Object[] partnerId = (Object[]) readResult.get("other_partner_id");
                        pl.setPartnerName(partnerId[1].toString());
                    }
                    pickings.add(pl);
                }
            }

        } catch (XmlRpcException | ParseException | NullPointerException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            // XmlRpcException, ParseException and NullPointerException end the load here and no
            // partial list is returned; other runtime exceptions pass through unchanged.
            throw new IllegalStateException("Could not load the pickings", ex);
        }

        LOGGER.fine("Selesai mendapatkan list DO");

        LOGGER.fine("Mengurutkan DO");
        // Sorting by picking number interleaves pending and done pickings. The order is plain
        // String order, so A10 sorts before A9 unless numbers are zero-padded.
        Collections.sort(pickings, new Comparator<PickingList>() {
            @Override
            public int compare(PickingList o1, PickingList o2) {
                return o1.getNomorPicking().compareTo(o2.getNomorPicking());
            }
        });
        LOGGER.fine("Selesai getAllPickingsDelegate()");
        return pickings;
    }

    /**
     * Reads every message whose record_name is one of the given picking numbers, fetching only the
     * name and body, in one search_read on the client passed in; the only caller passes the models
     * field.
     */
    private List<Object> searchMessageByOrderId(List<String> pickingCode, XmlRpcClient models)
            throws XmlRpcException {

        List<Object> result = Arrays.asList((Object[]) models.execute("execute_kw", Arrays.asList(
                WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                "mail.message", "search_read",
                Arrays.asList(
                        Arrays.asList(
                                Arrays.asList("record_name", "in", pickingCode)
                        )
                ),
                new HashMap<String, Object>() {
            {
                put("fields", Arrays.asList("record_name", "body"));
            }
        }
        )));

        return result;
    }

    /**
     * The message text is posted as the body unchanged, so it may carry HTML such as the paragraph
     * tags used elsewhere here. TRUE only means the call returned without an RPC exception,
     * whatever the server replied.
     */
    @Override
    public Boolean postMessage(Integer pickingId, String message) {
        LOGGER.fine(String.format("Posting message to picking %d: '%s'", pickingId, message));
        try {
            models.execute("execute_kw", Arrays.asList(
                    WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                    "stock.picking", "message_post",
                    Arrays.asList(
                            Arrays.asList(pickingId),
                            message
                    )
            ));
        } catch (XmlRpcException ex) {
            LOGGER.log(Level.SEVERE, "Failed to post message", ex);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Runs action_finish_update on the picking and ignores its reply. An RPC failure is only
     * logged, so a caller cannot tell success from failure, and the finished line is logged in
     * both cases.
     */
    @Override
    public void setAllDone(Integer pickingId) {
        LOGGER.info(String.format("Set all done on picking id=%d", pickingId));
        try {
            models.execute("execute_kw", Arrays.asList(
                    WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                    "stock.picking", "action_finish_update", Arrays.asList(
                            Arrays.asList(pickingId)
                    )
            ));
        } catch (XmlRpcException ex) {
            LOGGER.log(Level.SEVERE, "RPC Error", ex);
        }
        LOGGER.info(String.format("Set all done finished on picking id=%d", pickingId));
    }

    @Override
    public Boolean printPicking(PickingList pickingList) {
        try {
            Boolean printed;
            // USING_DOTMATRIX picks between the dot-matrix utility, which works from the
            // PickingList fields already loaded, and the laser path, which downloads the server's
            // PDF by id and shows a print dialog.
            if (!WarehouseDashboardFX.USING_DOTMATRIX) {
                LOGGER.fine(String.format("Print picking list %d - MULAI", pickingList.getId()));
                printed = printPickingUsingCurlLaser(pickingList.getId());
                LOGGER.fine(String.format("Print picking list %d - SELESAI", pickingList.getId()));
            } else {
                printed = printUsingDotmatrix(pickingList);
            }
            if (!printed) {
                return Boolean.FALSE;
            }

            LOGGER.fine(String.format("Buat note Picking Printed %d - MULAI", pickingList.getId()));
            // The status is set to Printed only after the marker message is posted, which matches
            // what a reload would show. A cancelled or failed print, or an exception, makes this
            // return FALSE.
            models.execute("execute_kw", Arrays.asList(
                    WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                    "stock.picking", "message_post", Arrays.asList(
                            Arrays.asList(pickingList.getId()), "<P>Picking Printed</P>"
                    )
            ));
            LOGGER.fine(String.format("Buat note Picking Printed %d - SELESAI", pickingList.getId()));

            pickingList.setStatus("Printed");

            return Boolean.TRUE;

        } catch (XmlRpcException ex) {
            // XmlRpcException and every other exception are logged the same way and both lead to
            // FALSE; the status is changed only after the post succeeds, so it stays as it was.
            LOGGER.log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return Boolean.FALSE;

    }

    private Boolean printUsingLaser(Integer pickingId) throws Exception {

        XmlRpcClientConfigImpl report_config = new XmlRpcClientConfigImpl();
        report_config.setServerURL(
                new URL(String.format("%s/xmlrpc/2/report", authentication.getUrl())));
        XmlRpcClient client = new XmlRpcClient();

        Map<String, Object> result = (Map<String, Object>) client.execute(report_config,
                "render_report", Arrays.asList(
                        WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                        "stock.report_picking", Arrays.asList(pickingId)
                ));

        byte[] report_data = DatatypeConverter.parseBase64Binary((String) result.get("result"));

        PrinterJob printJob = PrinterJob.getPrinterJob();

        if (printJob != null) {
            try (PDDocument doc = PDDocument.load(report_data)) {
                printJob.setPageable(new PDFPageable(doc));
                // If the user cancels the dialog, nothing is printed and FALSE is returned.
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
     * An answer that is not a PDF, such as an expired session's, fails this print and drops the
     * session cookies, so the next print logs in again.
     */
    private void requireReport(HttpURLConnection conn, URL dl) throws IOException {
        // getContentType makes HttpURLConnection send the request, so the Cookie header must
        // already be set. String.valueOf turns a missing type into the text null, which fails the
        // test.
        if (!String.valueOf(conn.getContentType()).startsWith("application/pdf")) {
            cookies = new ArrayList<>();
            // The status code is read only for the message; the check itself rests on the content
            // type alone, so a 200 answer carrying an HTML page still fails.
            throw new IOException("No report from " + dl + ": HTTP " + conn.getResponseCode());
        }
    }

    /**
     * Downloads the stock picking report PDF for one picking and opens a print dialog for it.
     * Login and download are separate requests, tied together only by the stored cookie.
     */
    private Boolean printPickingUsingCurlLaser(Integer pickingId) throws Exception {
        // The login runs only while no cookie is held, so later downloads reuse the same session
        // until one fails.
        if (cookies.isEmpty()) {
            URL url = new URL(WarehouseDashboardFX.URL + "/web/session/authenticate");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // The login is a JSON-RPC POST whose params carry db, login and password; only the
            // Set-Cookie headers of the answer are used, and its body and status are not read.
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestProperty("Content-Type", "application/json");

            // The JSON is built by hand, so each value goes through jsonEscape to keep quotes and
            // backslashes from ending the string early.
            String input = "{\"params\": { \"context\":{},"
                    + "\"db\":\"" + jsonEscape(WarehouseDashboardFX.DB) + "\","
                    + "\"login\":\"" + jsonEscape(authentication.getUserName()) + "\","
                    + "\"password\":\"" + jsonEscape(authentication.getPassword()) + "\"},"
                    + "\"jsonrpc\":\"2.0\"}";

            try (OutputStream os = conn.getOutputStream()) {
                os.write(input.getBytes("UTF-8"));
            }

            // Reading the header fields completes the request. With no Set-Cookie header cookies
            // stays empty, and cookies.get(0) below throws IndexOutOfBoundsException, which
            // printPicking logs as a failed print.
            cookies = conn.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<>());

            conn.disconnect();
        }

        // The report path names the stock picking report and appends the picking id; id 42 gives
        // /report/pdf/stock.report_picking/42 on the dashboard URL.
        URL dl = new URL(WarehouseDashboardFX.URL + "/report/pdf/stock.report_picking/" + pickingId);
        HttpURLConnection conn = (HttpURLConnection) dl.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Cookie", cookies.get(0));
        // The content type is checked before reading the body, so a non-PDF answer throws instead
        // of being handed to the PDF loader.
        requireReport(conn, dl);

        ByteArrayOutputStream bos;
        // The whole body is copied into memory 4096 bytes at a time; the loop ends when read
        // returns -1 at end of stream.
        try (InputStream inputStream = conn.getInputStream()) {
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            bos.close();
        }
        conn.disconnect();

        byte[] report_data = bos.toByteArray();
        // The PDF is loaded from the bytes and handed to the job as a pageable, so the dialog
        // shows the document's own page count and sizes.
        PrinterJob printJob = PrinterJob.getPrinterJob();

        if (printJob != null) {
            // try-with-resources closes the loaded document after printing and after a cancelled
            // dialog.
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
     * Writes the picking to the log first and then prints it through PrintDotMatrixUtil, whose
     * boolean decides whether printPicking posts the marker.
     */
    private Boolean printUsingDotmatrix(PickingList pickingList) throws Exception {

        PrintDotMatrixUtil.printToLog(pickingList); // Debug ke log
        return PrintDotMatrixUtil.print(pickingList);
    }

    /**
     * Fills product, ordered and done quantities into the given details in place using one
     * search_read on their operation ids, and returns the same list. On an RPC error the list
     * comes back unchanged apart from the log entry.
     */
    @Override
    public List<PickingDetail> getAllPickingDetail(List<PickingDetail> pickingDetail) {
        List<Integer> pickingId = new ArrayList<>();
        pickingDetail.stream().forEach((pd) -> {
            pickingId.add(pd.getOperationId());
        });

        try {
            List<Object> result = Arrays.asList((Object[]) models.execute("execute_kw", Arrays.asList(
                    WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                    "stock.pack.operation", "search_read",
                    Arrays.asList(
                            Arrays.asList(
                                    Arrays.asList("id", "in", pickingId)
                            )
                    ),
                    new HashMap<String, Object>() {
                {
                    put("fields", Arrays.asList("id", "product_id", "qty_done", "product_qty"));
                }
            }
            )));

            // Each returned row is matched against every detail with the same operation id, so
            // duplicate ids in the input all get that row's values.
            result.stream().filter(o -> (o instanceof HashMap)).forEach(o -> {

                pickingDetail.stream().filter((pd)
                        -> (pd.getOperationId().equals(((HashMap) o).get("id"))))
                        .forEach((PickingDetail pd) -> {
                            Object prod[] = (Object[]) ((HashMap) o).get("product_id");
                            // product_id is an array of id and display name; any other length
                            // leaves the product fields as they were.
                            if (prod.length == 2) {
                                pd.setProductId(((Integer) prod[0]).toString());
                                pd.setName((String) prod[1]);
                            }

                            // Quantities arrive as floating point numbers and are truncated by
                            // intValue, so 2.7 becomes 2 and 0.5 becomes 0.
                            Double qty = (Double) ((HashMap) o).get("qty_done");
                            Double order = (Double) ((HashMap) o).get("product_qty");
                            pd.setQtyOrder(order.intValue());
                            pd.setQtyDone(qty.intValue());
                        });
            });

        } catch (XmlRpcException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return pickingDetail;
    }

    /**
     * Sends only details whose done quantity differs from the original, in one write on the
     * picking, then posts one message listing the changes. With no changes it returns TRUE without
     * any call; with changes it returns TRUE only after both the write and the message succeed.
     */
    @Override
    public Boolean save(PickingList pickingList) {
        Boolean result = Boolean.TRUE;
        LOGGER.info(String.format("Saving picking result for id %d", pickingList.getId()));

        // Hanya item yang quantity done-nya berbeda dengan yang asli
        List<PickingDetail> pickingDetails = pickingList.getItemPickingId().stream()
                .filter((p1) -> {
                    // Objects.equals treats two nulls as equal and a null against a number as a
                    // change.
                    return (!Objects.equals(p1.getQtyDone(), p1.getQtyAsli()));
                })
                .collect(Collectors.toList());
        if (!pickingDetails.isEmpty()) {
            // Stays FALSE until the message is posted, so a write that succeeds followed by a
            // failed message still reports FALSE.
            result = Boolean.FALSE;
            StringBuilder message = new StringBuilder();

            try {
                List qtyThatChange = new ArrayList();
                for (PickingDetail p : pickingDetails) {
                    // Each changed line becomes the triple 1, operation id, and a map with
                    // qty_done as a double; a done quantity of 5 on operation 17 gives {1, 17,
                    // {qty_done: 5.0}}.
                    Map qtyMap = new HashMap() {
                        {
                            put("qty_done", p.getQtyDone().doubleValue());
                        }
                    };
                    Object content[] = {1, p.getOperationId(), qtyMap};
                    qtyThatChange.add(content);

                    // Every changed detail adds one paragraph, so two changes give two paragraph
                    // entries in a single message.
                    message.append("<P>Change done quantity of ").append(p.getName()).append(" to ")
                            .append(p.getQtyDone()).append("</P>");
                }

                LOGGER.fine("Setting qty Done");
                Profiler prof = Profiler.start(String.format("Saving picking id %d", pickingList.getId()));
                // All changed lines go in one write on the picking's pack_operation_product_ids
                // field rather than one call per operation.
                models.execute("execute_kw", Arrays.asList(
                        WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                        "stock.picking", "write",
                        Arrays.asList(
                                Arrays.asList(pickingList.getId()),
                                new HashMap() {
                            {
                                put("pack_operation_product_ids", qtyThatChange);
                            }
                        }
                        )
                ));

                // The message is never empty here, since every changed detail appended a
                // paragraph.
                if (!message.toString().isEmpty()) {
                    LOGGER.fine("Logging qty change message");
                    models.execute("execute_kw", Arrays.asList(
                            WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                            "stock.picking", "message_post",
                            Arrays.asList(
                                    Arrays.asList(pickingList.getId()),
                                    message.toString()
                            )
                    ));

                    result = Boolean.TRUE;
                }

                // The profiler is ended only when both calls succeed; the catch does not end it.
                prof.end()
                        .log(LOGGER, Level.FINE);

            } catch (XmlRpcException ex) {
                LOGGER.log(Level.SEVERE, "RPC Exception", ex);
                result = Boolean.FALSE;
            }

        } else {
            LOGGER.info("No change on quantities");
        }
        return result;
    }

    /**
     * Catches every checked exception that printDOUsingCurl declares, and NullPointerException,
     * and turns each into a logged FALSE.
     */
    @Override
    public Boolean printDO(Integer pickingId) {
        try {
            // Passing null means the report is downloaded, but nothing is printed or posted and
            // FALSE is returned.
            return printDOUsingCurl(pickingId, null);
        } catch (XmlRpcException | PrintException | PrinterException | NullPointerException ex) {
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
     * Unlike the single-argument form, this one lets PrintException through to the caller, so a
     * printer name that PrintUtility cannot find arrives as an exception rather than FALSE.
     */
    @Override
    public Boolean printDO(Integer pickingId, PickingList aPicking) throws PrintException {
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
     * Pipes the report bytes to /usr/bin/lpr for the named printer and treats exit code 0 as
     * success. The command and its options are logged word by word before it starts.
     */
    private Boolean printToLpr(final byte[] report_data, final String printerName) {
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/lpr", "-P", printerName, "-o", "media=PTIDN");
        Process p = null;
        try {
            LOGGER.log(Level.INFO, "Printing through LPR to " + printerName);
            for (String s : pb.command()) {
                LOGGER.log(Level.INFO, "command: " + s);
            }
            p = pb.start();
            p.getOutputStream().write(report_data);
            p.getOutputStream().write(4);
            p.getOutputStream().flush();
            // Closing standard input lets lpr see the end of its input; its output and error
            // streams are closed unread, and waitFor then blocks until the process exits.
            p.getOutputStream().close();
            p.getInputStream().close();
            p.getErrorStream().close();
            LOGGER.log(Level.INFO, "Printing through LPR done");
            return p.waitFor() == 0;
        } catch (IOException | InterruptedException ex) {
            // On an I/O error or an interrupt the process, if it was started, is destroyed so it
            // does not keep running.
            LOGGER.log(Level.SEVERE, null, ex);
            if (p != null) {
                p.destroy();
            }
        }

        // FALSE when lpr cannot be started, writing to it fails or it ends with an error.
        return Boolean.FALSE;
    }

    private Boolean printToJavaPrint(final byte[] report_data, final PrinterJob printJob)
            throws IOException, PrinterException {
        try (PDDocument doc = PDDocument.load(report_data)) {
            Paper paper = new Paper();
            paper.setSize(612, 864); // 8.5 * 72 by 12 * 72 point
            paper.setImageableArea(18, 36, 594, 828);
            PageFormat pf = new PageFormat();
            pf.setPaper(paper);
            Book book = new Book();
            book.append(new PDFPrintable(doc, Scaling.SCALE_TO_FIT), pf, doc.getNumberOfPages());
            printJob.setPageable(book);
            printJob.print();
        }

        return Boolean.TRUE;
    }

    /**
     * Downloads the proforma delivery note for pickingId, sends it to lpr on the printer chosen by
     * company, and posts both marker texts only after lpr succeeds. It shares the cookies field
     * with printPickingUsingCurlLaser, so a login made by either method serves the other.
     */
    private Boolean printDOUsingCurl(Integer pickingId, PickingList aPicking)
            throws XmlRpcException, PrintException, PrinterException, NullPointerException, MalformedURLException, FileNotFoundException, IOException {

        // These stay null when no PickingList is given, which makes the print step below skip and
        // the method return FALSE after the download.
        String pickingName = null;
        String partnerName = null;
        String companyName = null;

        if (aPicking != null) {
            pickingName = aPicking.getNomorPicking();
            partnerName = aPicking.getPartnerName();
            companyName = aPicking.getCompanyName();
        }

        // Same login step as in printPickingUsingCurlLaser; it runs only while cookies is empty.
        if (cookies.isEmpty()) {
            URL url = new URL(WarehouseDashboardFX.URL + "/web/session/authenticate");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestProperty("Content-Type", "application/json");

            String input = "{\"params\": { \"context\":{},"
                    + "\"db\":\"" + jsonEscape(WarehouseDashboardFX.DB) + "\","
                    + "\"login\":\"" + jsonEscape(authentication.getUserName()) + "\","
                    + "\"password\":\"" + jsonEscape(authentication.getPassword()) + "\"},"
                    + "\"jsonrpc\":\"2.0\"}";

            try (OutputStream os = conn.getOutputStream()) {
                os.write(input.getBytes("UTF-8"));
            }

            cookies = conn.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<>());

            conn.disconnect();
        }

        // This URL names the proforma delivery note report, not the stock picking report used for
        // picking lists; the picking id is appended the same way.
        URL dl = new URL(WarehouseDashboardFX.URL + "/report/pdf/pti_parama_picking_report.report_delivery_note_proforma/" + pickingId);
        HttpURLConnection conn = (HttpURLConnection) dl.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestProperty("Cookie", cookies.get(0));
        requireReport(conn, dl);

        ByteArrayOutputStream bos;
        try (InputStream inputStream = conn.getInputStream()) {
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            bos.close();
        }
        conn.disconnect();

        byte[] report_data = bos.toByteArray();
        PrinterJob printJob = PrinterJob.getPrinterJob();

        Boolean printed = Boolean.FALSE;
        // Printing needs both a print job and a picking name; the job only receives the found
        // service, while the bytes themselves go to lpr by printer name.
        if (printJob != null && pickingName != null) {

            String printerName = null;
            // A company name containing the label that determineCompany gives to PRM/ numbers,
            // compared in upper case, selects PRINTER_PARAMA; every other name, including N/A,
            // selects PRINTER_PARAGON. A null company name throws NullPointerException here, which
            // both printDO overloads log and turn into FALSE.
            if (companyName.toUpperCase().contains("PARAMA")) {
                printerName = WarehouseDashboardFX.PRINTER_PARAMA;
            } else {
                printerName = WarehouseDashboardFX.PRINTER_PARAGON;
            }

            // The printer name must be found by PrintUtility before lpr is run; otherwise
            // PrintException is thrown and nothing is printed or posted.
            PrintService service = PrintUtility.findPrintService(printerName);
            if (service == null) {
                throw new PrintException("Printer " + printerName + " not found");
            }
            printJob.setPrintService(service);
            LOGGER.log(Level.FINE, "Printing " + pickingName + "[" + companyName + "] to " + printerName);
            printed = printToLpr(report_data, printerName);
        }
        // This message is posted only when lpr took the report. It holds both marker texts that
        // getAllPickingsDelegate looks for, so the picking shows as Printed on the next reload.
        if (!printed) {
            return Boolean.FALSE;
        }
        models.execute("execute_kw", Arrays.asList(
                WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                "stock.picking", "message_post", Arrays.asList(
                        Arrays.asList(pickingId), "<P>Picking Printed</P><P>Delivery Order Printed</P>"
                )
        ));

        return Boolean.TRUE;
    }

    private void printDOUsingXML(Integer pickingId)
            throws XmlRpcException, PrinterException, NullPointerException, MalformedURLException, FileNotFoundException, IOException {

        XmlRpcClientConfigImpl report_config = new XmlRpcClientConfigImpl();
        report_config.setServerURL(
                new URL(String.format("%s/xmlrpc/2/report", authentication.getUrl())));
        XmlRpcClient client = new XmlRpcClient();

        Map<String, Object> result = (Map<String, Object>) client.execute(report_config,
                "render_report", Arrays.asList(
                        WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                        "pti_do_report.report_delivery_note", Arrays.asList(pickingId)
                ));
        byte[] report_data = DatatypeConverter.parseBase64Binary((String) result.get("result"));

        PrinterJob printJob = PrinterJob.getPrinterJob();
        if (printJob != null) {
            if (WarehouseDashboardFX.DO_PRINTER != null) {
                PrintService service = PrintUtility.findPrintService(WarehouseDashboardFX.DO_PRINTER);
                if (service != null) {
                    printJob.setPrintService(service);
                }
            }
            PDDocument doc = PDDocument.load(report_data);
            if (printJob.printDialog()) {
                Paper paper = new Paper();
                paper.setSize(612, 864); // 8.5 * 72 by 12 * 72 point
                paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
                PageFormat pf = new PageFormat();
                pf.setPaper(paper);
                Book book = new Book();
                book.append(new PDFPrintable(doc, Scaling.SHRINK_TO_FIT), pf, doc.getNumberOfPages());
                printJob.setPageable(book);
                printJob.print();
            }
            doc.close();
        }
        models.execute("execute_kw", Arrays.asList(
                WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                "stock.picking", "message_post", Arrays.asList(
                        Arrays.asList(pickingId), "<P>Picking Printed</P><P>Delivery Order Printed</P>"
                )
        ));
    }

    /**
     * Writes the picking number and, for each item, its name, product id and ordered quantity to
     * standard output, then posts the Picking Printed marker so the picking shows as Printed on
     * reload. No printer is involved, and TRUE means only that the post succeeded.
     */
    public Boolean directPrintPicking(PickingList pickingList) {
        try {
            System.out.println(pickingList.getNomorPicking());
            for (PickingDetail pd : pickingList.getItemPickingId()) {
                System.out.println(pd.getName() + " " + pd.getProductId() + " " + pd.getQtyOrder());
            }
            models.execute("execute_kw", Arrays.asList(
                    WarehouseDashboardFX.DB, authentication.getUid(), authentication.getPassword(),
                    "stock.picking", "message_post", Arrays.asList(
                            Arrays.asList(pickingList.getId()), "<P>Picking Printed</P>"
                    )
            ));
            return Boolean.TRUE;
        } catch (XmlRpcException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
            return Boolean.FALSE;
        }

    }
}

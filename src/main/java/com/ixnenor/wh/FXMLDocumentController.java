/*
 * Drives a JavaFX warehouse screen in which a login form authenticates in a background Task, after
 * which picking lists are loaded from the warehouse services and reloaded once a minute by a
 * Timeline. The table shows a FilteredList over `data`, and its predicate combines the selected
 * status toggle with the picking number search text; each status change re-applies that predicate.
 * Row buttons open a quantity-editing detail pane, a Code 128 barcode preview or a print Task, and
 * saving queues a save-then-validate job on a daemon pool. That job reports progress through row
 * statuses kept in `validationStatus`, which carries them across reloads, and borderPane is
 * visible while remote calls run.
 */
package com.ixnenor.wh;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.converter.IntegerStringConverter;

import org.apache.xmlrpc.XmlRpcException;

import com.ixnenor.wh.service.Authentication;
import com.ixnenor.wh.service.IWarehouseServices;
import com.ixnenor.wh.service.ServiceFactory;

public class FXMLDocumentController implements Initializable {

    private static final Logger      LOGGER                = Logger.getLogger(FXMLDocumentController.class.getName());

    @FXML private TextField          serverUrlField;
    @FXML private TextField          userNameField;
    @FXML private TextField          cariNomorDOField;
    @FXML private PasswordField      passwordField;
    @FXML private ComboBox           cabangCombo;
    @FXML private Text               actiontarget;
    @FXML private Text               textCabang;
    @FXML private Label              doNumber;
    @FXML private GridPane           loginPane;
    @FXML private BorderPane         borderPane;
    @FXML private BorderPane         contentWrap;
    @FXML private BorderPane         detailPane;
    @FXML private BorderPane         barcodeView;
    @FXML private BorderPane         homePane;
    @FXML private VBox               boxTanggal;
    @FXML private VBox               boxCabang;
    @FXML private Text               nomorDO;
    @FXML private Text               textNomorDOPadaBarcode;
    @FXML    TableView<PickingDetail> tabelDetail;
    @FXML    TableView<PickingList> tabelDaftarDO;
    @FXML    TableColumn<PickingDetail, Integer> kolomQty;
    @FXML    TableColumn<PickingDetail, String>    kolomNomorDO;
    @FXML    TableColumn<PickingList, ActionableProperty>  kolomAction;
    @FXML    StackPane stackPane;
    @FXML    Button tombolSelesaiTurun;
    @FXML    Button tombolKembali;
    @FXML    ImageView barcodeImage;
    // Picking type toggle
    @FXML ToggleGroup statusSwitch;
    /**
     * Each toggle gets a STATUS_TOGGLE as user data in initialize, and createDataFilterPredicate
     * reads it from whichever toggle is selected.
     */
    @FXML ToggleButton newToggle, processToggle, doneProcess;

    IWarehouseServices           warehouseServices;
    /**
     * Last list returned by getAllPickings; it stays null until the first reload succeeds, and the
     * row handlers look pickings up in it by id.
     */
    List<PickingList>            pickings = null;
    Timeline                     timeline;
    Label                        namaCabang;
    FilteredList<PickingList>    filteredData;
    /**
     * Backing list of filteredData, cleared and refilled on each successful reload.
     */
    ObservableList<PickingList>  data     = FXCollections.observableArrayList();
    /**
     * Picking id to the status last posted by updatePickingStatus, written on the FX thread and
     * consulted by each reload so a local status outlives a server "Printed"; as a
     * ConcurrentHashMap it accepts no null id or status.
     */
    Map<Integer,  String>        validationStatus  = new ConcurrentHashMap<>();

    /**
     * Runs the save-then-validate jobs from handleSaveAction; the pool size caps how many run at
     * once and later jobs wait in the executor's queue.
     */
    ExecutorService backgroundExecutor = Executors.newFixedThreadPool(WarehouseDashboardFX.BACKGROUND_JOB_POOL_SIZE,
                                            (Runnable r) -> {
                                                Thread t = new Thread(r);
                                                // Daemon threads do not keep the JVM running once
                                                // the application exits.
                                                t.setDaemon(true);
                                                return t;
                                            });


    /**
     * Set by each successful reload when any picking has status "New", then passed to soundAlert.
     */
    private boolean alert;
    /**
     * Stays null when no alert URL is configured, and soundAlert then does nothing.
     */
    private AudioClip audioAlert;
    /**
     * Picking opened in the detail pane, or last printed; handleSaveAction saves whatever it holds
     * at that moment.
     */
    private PickingList aPicking = null;

    @FXML
    protected void handleLogoutAction(ActionEvent event) {
        // System.exit ends the process even if a non-daemon Thread started for a Task is still
        // running.
        Platform.exit();
        System.exit(0);
    }

    @FXML
    protected void handleButtonAction(ActionEvent event) throws MalformedURLException, XmlRpcException {
        // The chosen cabang is stored before login is tried, so it is kept even when login fails.
        WarehouseDashboardFX.storeProperties("cabang", (String) cabangCombo.getValue());
        borderPane.setVisible(true);
        Task<Void> accessRemote = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Runs off the FX thread; a bad URL, a null combo value or a rejected login
                // throws, which routes to setOnFailed and shows "Login Failed".
                Authentication.getInstance()
                        .setUserName(userNameField.getText())
                        .setPassword(passwordField.getText())
                        .setCabang(cabangCombo.getValue().toString())
                        .setUrl(new URL(serverUrlField.getText()))
                        .login();
                return null;
            }
        };
        // Runs on the FX thread, swaps the login pane for the content and starts loading and the
        // minute timer through loadContent.
        accessRemote.setOnSucceeded((e) -> {
            borderPane.setVisible(false);
            loginPane.setVisible(false);
            contentWrap.setVisible(true);
            loadContent();
        });
        accessRemote.setOnFailed((e) -> {
            System.out.println(e.getSource().getException());
            borderPane.setVisible(false);
            actiontarget.setText("Login Failed");
        });
        new Thread(accessRemote).start();
    }

    /**
     * Result of one save job: the picking id and its final status, which starts as "Validating"
     * and is overwritten with "Done" or "Validate Error".
     */
    private class ValidationStatus {
        public Integer pickingId;
        public String status;

        public ValidationStatus(Integer pickingId, String initialStatus) {
            this.pickingId = pickingId;
            this.status = initialStatus;
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The form is prefilled from values WarehouseDashboardFX holds, so a saved login needs no
        // retyping.
        if (WarehouseDashboardFX.URL != null) {
            serverUrlField.setText(WarehouseDashboardFX.URL);
        }
        if (WarehouseDashboardFX.USERNAME != null) {
            userNameField.setText(WarehouseDashboardFX.USERNAME);
        }
        if (WarehouseDashboardFX.PASSWORD != null) {
            // The saved password is held encrypted and is only decrypted to fill the field.
            passwordField.setText(CryptUtil.decrypt(WarehouseDashboardFX.PASSWORD));
        }
        cabangCombo.getItems().addAll(WarehouseDashboardFX.DAFTAR_CABANG);
        if (WarehouseDashboardFX.CABANG != null) {
            cabangCombo.setValue(WarehouseDashboardFX.CABANG);
        } else {
            cabangCombo.setValue(null);
        }
        Label clock = new DigitalClock();
        boxTanggal.getChildren().add(clock);
        clock.setFont(Font.font(20));
        clock.setTextFill(Color.WHITE);
        namaCabang = new Label("Cabang");
        boxCabang.getChildren().add(namaCabang);
        namaCabang.setFont(Font.font(20));
        namaCabang.setTextFill(Color.WHITE);
        // The barcode pane is given a white background.
        barcodeView.setStyle("-fx-background-color: #FFFFFF;");
        textNomorDOPadaBarcode.setFont(Font.font(20));
        tabelDaftarDO.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        kolomNomorDO.setPrefWidth(Region.USE_COMPUTED_SIZE);
        if (WarehouseDashboardFX.URL_ALERT != null) {
            audioAlert = new AudioClip(WarehouseDashboardFX.URL_ALERT);
            // An indefinite cycle count loops the clip until soundAlert stops it.
            audioAlert.setCycleCount(AudioClip.INDEFINITE);
        }
        // Each action cell owns one HBox and three buttons, reused for every row the cell shows,
        // and updateItem rewires them for the current row.
        Callback<TableColumn<PickingList, ActionableProperty>, TableCell<PickingList, ActionableProperty>> cellFactory =
                new Callback<TableColumn<PickingList, ActionableProperty>, TableCell<PickingList, ActionableProperty>>() {
            @Override
            public TableCell<PickingList, ActionableProperty> call(final TableColumn<PickingList, ActionableProperty> column) {
                return new TableCell<PickingList, ActionableProperty>() {
                    final HBox container = new HBox(10d);
                    final Button printPicking = new Button();
                    final Button validate = new Button("Validate");
                    final Button scan = new Button("Scan");
                    @Override
                    public void updateItem(ActionableProperty item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            String valStatus = validationStatus.getOrDefault(item.getId(), "");
                            // Enabled states come from the row item, so a status change shows only
                            // after the table redraws the row.
                            validate.setDisable(item.isValidateDisable());
                            // The label decides the print path: handlePrintAction treats the exact
                            // text "Print" (any case) as a picking print, and "Print DO" for a
                            // Done row falls to printDO.
                            printPicking.setText(item.getStatus().equals("Done") ? "Print DO" : "Print");
                            // collect the row properties
                            Map userData = new HashMap();
                            // Only the scan button carries this map; validate and print carry the
                            // picking id as their node id, which the handlers parse back with
                            // Integer.valueOf.
                            userData.put(WarehouseDashboardFX.PICKING_ID_PROP, item.getId());
                            userData.put(WarehouseDashboardFX.NOMOR_DO_PROP, item.getNomorPicking());
                            validate.setId(item.getId().toString());
                            printPicking.setId(item.getId().toString());
                            validate.setOnAction(event -> FXMLDocumentController.this.handleRevisiAction(event));
                            scan.setUserData(userData);
                            scan.setDisable(item.isScanDisable());
                            scan.setOnAction(event -> FXMLDocumentController.this.handleViewBarcodeView(event));
                            printPicking.setOnAction(event -> FXMLDocumentController.this.handlePrintAction(event));
                            printPicking.setFont(Font.font(12));
                            validate.setFont(Font.font(12));
                            scan.setFont(Font.font(12));
                            // Table cells are reused for different rows, so the container is
                            // emptied before the buttons are added again.
                            container.getChildren().clear();
                            container.getChildren().add(printPicking);
                            container.getChildren().add(validate);
                            container.getChildren().add(scan);
                            setGraphic(container);
                            setText(null);
                        }
                    }
                };
            }
        };
        kolomAction.setCellFactory(cellFactory);
        // Until a toggle predicate is set, every row passes.
        filteredData = new FilteredList<>(data, p -> true);
        filteredData.addListener(new ListChangeListener<PickingList>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends PickingList> c) {
                // The count label tracks the filtered size, so it changes with both the toggle and
                // the search text.
                FXMLDocumentController.this.doNumber.setText("" + c.getList().size());
            }
        });
        cariNomorDOField.textProperty().addListener((observable, oldValue, newValue) -> {
            // The selected toggle's predicate, which also matches the search text, so a search
            // stays within its tab.
            filteredData.setPredicate(createDataFilterPredicate((ConstantUtil.STATUS_TOGGLE) statusSwitch.getSelectedToggle().getUserData()));
        });
        tabelDaftarDO.setItems(filteredData);
        kolomQty.setCellFactory(TextFieldTableCell.<PickingDetail, Integer>forTableColumn(new IntegerStringConverter()));
        // If setQtyDone throws IllegalArgumentException an error dialog is shown, and refresh
        // redraws the cell from the item rather than the typed text.
        kolomQty.setOnEditCommit((TableColumn.CellEditEvent<PickingDetail, Integer> event) -> {
            try {
                event.getTableView().getItems().get(event.getTablePosition().getRow()).setQtyDone(event.getNewValue());
            } catch (IllegalArgumentException ex) {
                showError("Quantity Turun Tidak Bisa Diganti", "Qty lebih besar dari order atau minus");
            }
            event.getTableView().refresh();
            // Back and save are re-enabled once the edit ends, whether the value was accepted or
            // rejected.
            tombolKembali.setDisable(false);
            tombolSelesaiTurun.setDisable(false);
        });
        // Cancelling an edit only warns; the quantity stays as it was and the buttons come back.
        kolomQty.setOnEditCancel((TableColumn.CellEditEvent<PickingDetail, Integer> event) -> {
            Alert error = new Alert(Alert.AlertType.WARNING);
            error.initModality(Modality.APPLICATION_MODAL);
            error.setTitle("Warning");
            error.setHeaderText("Batal Ganti");
            error.setContentText("Quantity Turun Tidak Berubah.\nPastikan menekan enter untuk ganti qty");
            error.showAndWait();
            tombolKembali.setDisable(false);
            tombolSelesaiTurun.setDisable(false);
        });
        // While a cell is being edited, back and save are disabled, so leaving or saving cannot
        // skip an uncommitted value.
        kolomQty.setOnEditStart((event) -> {
            tombolKembali.setDisable(true);
            tombolSelesaiTurun.setDisable(true);
        });
        // Relies on cabangCombo holding a value at this point.
        textCabang.setText(cabangCombo.getValue().toString());
        newToggle.setUserData(ConstantUtil.STATUS_TOGGLE.NEW_DO);
        processToggle.setUserData(ConstantUtil.STATUS_TOGGLE.PROCESSING_DO);
        doneProcess.setUserData(ConstantUtil.STATUS_TOGGLE.DONE_DO);
        statusSwitch.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                if (newValue == null) {
                    // Clicking the selected toggle keeps it selected, so a status is always chosen.
                    oldValue.setSelected(true);
                    return;
                }
                // Clearing the search text also fires the text listener, which sets the same
                // toggle predicate once more.
                FXMLDocumentController.this.filteredData.setPredicate(createDataFilterPredicate((ConstantUtil.STATUS_TOGGLE) newValue.getUserData()));
                FXMLDocumentController.this.cariNomorDOField.setText("");
            }
        });
    }

    /**
     * A row passes when its status matches the toggle's pattern and, when search text is present,
     * its picking number contains that text regardless of case, so "abc" matches "XABC1".
     */
    private Predicate<PickingList> createDataFilterPredicate(final ConstantUtil.STATUS_TOGGLE status) {
        return new Predicate<PickingList>() {
            @Override
            public boolean test(PickingList t) {
                String statusPattern = "";
                switch (status) {
                    // NEW_DO and any other toggle fall to "New"; PROCESSING_DO covers every status
                    // this class posts while a job runs, so a row posted as "In Queue" leaves the
                    // New tab for this one.
                    case PROCESSING_DO: statusPattern = "(Printed|In Queue|Saving|Validating|Printing|Validate Error)"; break;
                    case DONE_DO:   statusPattern = "Done"; break;
                    default: statusPattern = "New"; break;
                }
                // find() matches anywhere in the status, so "Done" also passes a longer status
                // containing it; the pattern is recompiled for every row tested.
                Matcher statusMatcher = Pattern.compile(statusPattern).matcher(t.getStatus());
                // The search text is read when the test runs, so the predicate must be set again
                // for a text change to refilter.
                String currentFilter = cariNomorDOField.getText();
                if (currentFilter == null || currentFilter.isEmpty()) {
                    return statusMatcher.find();
                }
                return t.getNomorPicking().toLowerCase().contains(currentFilter.toLowerCase()) && statusMatcher.find();
            }

        };
    }

    /**
     * Creates the service client, shows the logged-in cabang, loads once and starts the one-minute
     * reload.
     */
    private void loadContent() {
        try {
            // If the URL is malformed or the implementation name unknown, the error is only logged
            // and warehouseServices stays as it was.
            warehouseServices = ServiceFactory.createWarehouseServicesImplementation(
                    WarehouseDashboardFX.SERVICES_IMPLEMENTATION, Authentication.getInstance());
        } catch (Exception ex) {
            // On failure warehouseServices keeps its previous value, null after a first login, and
            // every later reload fails in its Task.
            LOGGER.log(Level.SEVERE, null, ex);
        }
        namaCabang.setText(Authentication.getInstance().getCabang());
        timeline = new Timeline(new KeyFrame(Duration.minutes(1), (ActionEvent event) -> {
            reloadPicking();
        }));
        timeline.setCycleCount(Timeline.INDEFINITE);
        // The first load starts at once instead of a minute after login.
        reloadPicking();
        timeline.play();
    }

    /**
     * Fetches all pickings on a new Thread, then on the FX thread merges local statuses, replaces
     * `data`, refilters and updates the alert sound.
     */
    private void reloadPicking() {
        borderPane.setVisible(true);
        Task<List<PickingList>> updatePickings = new Task<List<PickingList>>() {

            @Override
            protected List<PickingList> call() throws Exception {
                // With warehouseServices null this throws, and setOnFailed only logs it.
                return warehouseServices.getAllPickings();
            }
        };
        updatePickings.setOnSucceeded((e) -> {
            FXMLDocumentController.this.pickings = (List<PickingList>) e.getSource().getValue();
            borderPane.setVisible(false);
            alert = false;
            // Update picking status
            for (PickingList picking : FXMLDocumentController.this.pickings) {
                // Update reprinted picking status
                if (picking.getStatus().equals("Printed") && validationStatus.containsKey(picking.getId())) {
                    picking.setStatus(validationStatus.get(picking.getId()));
                }

                // Mark done picking status
                if (picking.getStatus().equals("Done") && validationStatus.containsKey(picking.getId())) {
                    // Once the server reports Done, the map also holds Done, so a later "Printed"
                    // for that id would be shown as Done.
                    validationStatus.put(picking.getId(), "Done");
                }

                // check if there's any new picking
                if (picking.getStatus().equals("New") && !alert) {
                    alert = true;
                }
            }
            // The whole list is replaced, so every row object is the server's new copy.
            data.clear();
            data.addAll(FXMLDocumentController.this.pickings);
            // Setting the text to empty and then back forces a change event even when the text is
            // unchanged, which re-runs the search listener; that listener needs a selected toggle.
            String temporaryFilter = cariNomorDOField.getText();
            cariNomorDOField.setText("");
            cariNomorDOField.setText(temporaryFilter);
            if (statusSwitch.getSelectedToggle() != null) {
                filteredData.setPredicate(createDataFilterPredicate((ConstantUtil.STATUS_TOGGLE) statusSwitch.getSelectedToggle().getUserData()));
            }
            // The alert loops while any "New" picking exists and stops once there is none.
            soundAlert(alert);
        });
        updatePickings.setOnFailed((e) -> {
            borderPane.setVisible(false);
            LOGGER.log(Level.SEVERE, "Could not load picking data", e.getSource().getException());
        });
        // A plain Thread, not the executor, so reloads never wait behind validation jobs.
        new Thread(updatePickings).start();
    }

    /**
     * Shows a modal error dialog and waits until it is closed.
     */
    private void showError(String header, String content) {
        Alert error = new Alert(Alert.AlertType.ERROR);
        error.initModality(Modality.APPLICATION_MODAL);
        error.setTitle("Error");
        error.setHeaderText(header);
        error.setContentText(content);
        // showAndWait blocks the calling handler until the dialog is closed, so it must be called
        // on the FX thread.
        error.showAndWait();
    }

    /**
     * Loops the alert sound while there are New pickings and stops it otherwise. Without
     * alert.wav there is no sound to play or stop.
     */
    private void soundAlert(boolean newPickings) {
        if (audioAlert == null) {
            return;
        }
        if (!newPickings) {
            audioAlert.stop();
        } else if (!audioAlert.isPlaying()) {
            audioAlert.play();
        }
    }

    /**
     * Safe to call from a worker Task because the change is posted to the FX thread; calls made
     * from one thread apply in order, and the map record keeps the status across reloads.
     */
    private void updatePickingStatus(PickingList picking, String status) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                picking.setStatus(status);
                FXMLDocumentController.this.validationStatus.put(picking.getId(), status);
                if (statusSwitch.getSelectedToggle() != null) {
                    // Re-setting the predicate moves the row to the tab matching its new status.
                    filteredData.setPredicate(createDataFilterPredicate((ConstantUtil.STATUS_TOGGLE) statusSwitch.getSelectedToggle().getUserData()));
                }
            }
        });
    }

    /**
     * Returns from the detail pane and resumes the timer that handleRevisiAction stopped.
     */
    @FXML
    protected void handleBackButtonAction(ActionEvent event) {
        detailPane.setVisible(false);
        reloadPicking();
        timeline.play();
        homePane.setVisible(true);
    }

    /**
     * Saves and validates the opened picking in the background when any quantity was unloaded, and
     * returns to the list at once.
     */
    @FXML
    protected void handleSaveAction(ActionEvent event) {
        tombolSelesaiTurun.setDisable(true);
        tombolKembali.setDisable(true);
        if (aPicking != null) {
            // check unloaded item
            final PickingList picking = aPicking;
            int totalItemTurun = 0;
            // Sums qtyDone over the picking's items; for quantities 0 and 0 the total is 0 and
            // nothing is saved, while 2 and 0 give 2 and queue the job.
            for (PickingDetail pd : aPicking.getItemPickingId()) {
                totalItemTurun += pd.getQtyDone();
            }
            if (totalItemTurun > 0) {
                Task<ValidationStatus> task = new Task<ValidationStatus>() {
                    @Override
                    protected ValidationStatus call() throws Exception {

                        LOGGER.fine(String.format("Validating picking id %d [%s]", picking.getId(),
                                picking.getNomorPicking()));
                        ValidationStatus status = new ValidationStatus(picking.getId(), "Validating");
                        // Saving and then Validating are posted from the worker through runLater,
                        // so the row follows each step.
                        updatePickingStatus(picking, "Saving");
                        // A false save throws, routing to setOnFailed; a false validate still
                        // succeeds, with "Validate Error" as its result.
                        if (warehouseServices.save(picking)) {
                            updatePickingStatus(picking, "Validating");
                            if (warehouseServices.validate(picking.getId())) {
                                status.status = "Done";
                            } else {
                                status.status = "Validate Error";
                            }
                            return status;

                        } else {
                            throw new Exception("Gagal simpan");
                        }
                    }
                };

                task.setOnSucceeded(e -> {
                    ValidationStatus status = (ValidationStatus) e.getSource().getValue();
                    // The row is looked up again in the current data by id because a reload may
                    // have replaced the object; get() throws if that id is no longer listed.
                    PickingList p = data.stream().filter(t -> t.getId().equals(status.pickingId)).findFirst().get();
                    updatePickingStatus(p, status.status);
                    if (status.status.equals("Done")) {

                        // silent printing
                        updatePickingStatus(p, "Printing");
                        // printFromSimpanSilent only starts a Thread, so "Done" is posted at once
                        // and a print failure is only logged.
                        printFromSimpanSilent(p);
                        updatePickingStatus(p, "Done");
                    }
                });
                task.setOnFailed(e -> {
                    StringBuilder msg = new StringBuilder();
                    if (e.getSource().getException() != null) {
                        msg.append(e.getSource().getException().getMessage());
                        LOGGER.log(Level.SEVERE, "Validate task failed", e.getSource().getException());
                    } else {
                        msg.append("Kesalahan pada proses validasi");
                    }
                    // A failed save or validation shows on the row, and a reload that returns
                    // "Printed" for this id keeps it.
                    updatePickingStatus(picking, "Validate Error");
                    showError("Validate Error", msg.toString());
                });
                // In Queue is posted before the job can post Saving.
                updatePickingStatus(picking, "In Queue");
                // The job waits in the pool's queue when every thread is busy, showing "In Queue"
                // meanwhile.
                backgroundExecutor.submit(task);

                detailPane.setVisible(false);
                homePane.setVisible(true);
                timeline.play();
            } else {
                // Nothing was unloaded, so nothing is saved and the screen still returns to the
                // list.
                showError("Batal Simpan", "Tidak ada barang yang diturunkan");
                tombolSelesaiTurun.setDisable(false);
                tombolKembali.setDisable(false);
                detailPane.setVisible(false);
                homePane.setVisible(true);
                timeline.play();
            }
        }
        // Every path ends with both buttons enabled, including a null aPicking.
        tombolSelesaiTurun.setDisable(false);
        tombolKembali.setDisable(false);
    }

    /**
     * Closes the barcode preview, reloads and resumes the timer stopped when the preview opened.
     */
    @FXML
    protected void keluarDariPreviewBarCode(ActionEvent event) {
        barcodeView.setVisible(false);
        reloadPicking();
        timeline.play();
        homePane.setVisible(true);
    }

    /**
     * Stops the reload timer and the alert, then shows a Code 128 barcode of the row's picking
     * number.
     */
    protected void handleViewBarcodeView(ActionEvent event) {
        timeline.stop();
        soundAlert(false);
        homePane.setVisible(false);
        barcodeView.setVisible(true);
        textNomorDOPadaBarcode.setText(((Map) ((Button) event.getSource()).getUserData()).get(WarehouseDashboardFX.NOMOR_DO_PROP).toString());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The number is encoded into a 500 by 70 bit matrix, written as PNG into memory and
            // read back as a JavaFX Image.
            BitMatrix bitMatrix = new Code128Writer().encode(textNomorDOPadaBarcode.getText(), BarcodeFormat.CODE_128, 500, 70);
            MatrixToImageWriter.writeToStream(bitMatrix, "png", baos);
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            Image image = new Image(bais);
            barcodeImage.setImage(image);
        } catch (WriterException | IOException ex) {
            // If encoding or writing fails, the image from the previous preview stays shown.
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens the detail pane for the picking whose id is the button's node id; get() throws if that
     * id is not in pickings.
     */
    protected void handleRevisiAction(ActionEvent event) {
        timeline.stop();
        soundAlert(false);
        detailPane.setVisible(true);
        homePane.setVisible(false);
        aPicking = FXMLDocumentController.this.pickings.stream().filter(
                p -> Objects.equals(p.getId(), Integer.valueOf(((Button) event.getSource()).getId()))).findFirst().get();
        // Unlike the other service calls here, this runs directly on the FX thread and blocks it
        // until it returns.
        List<PickingDetail> pickingDetails = warehouseServices.getAllPickingDetail(aPicking.getItemPickingId());
        nomorDO.setText(aPicking.getNomorPicking());
        nomorDO.setFont(Font.font(20));
        tabelDetail.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The table's own list is reused, so cleared rows are replaced in place.
        ObservableList<PickingDetail> localData = tabelDetail.getItems();
        localData.clear();
        localData.addAll(pickingDetails);
    }

    /**
     * Prints in a background Task chosen by the button text and then refilters and re-checks the
     * alert from the current data.
     */
    protected void handlePrintAction(ActionEvent event) {
        timeline.stop();
        borderPane.setVisible(true);
        Task<Boolean> print = new Task<Boolean>() {

            @Override
            protected Boolean call() throws Exception {
                if(((Button) event.getSource()).getText().equalsIgnoreCase("Print")){
                    // Only the "Print" path calls setAllDone with the row id before printing.
                    warehouseServices.setAllDone(Integer.valueOf(((Button) event.getSource()).getId()));
                }
                // aPicking is assigned on the worker thread, so the detail pane's picking is
                // replaced by the printed one.
                aPicking = FXMLDocumentController.this.pickings.stream().filter(
                        p -> Objects.equals(p.getId(), Integer.valueOf(((Button) event.getSource()).getId()))).findFirst().get();
                if(((Button) event.getSource()).getText().equalsIgnoreCase("Print")){
                    return warehouseServices.printPicking(aPicking);
                }else{
                    return warehouseServices.printDO(aPicking.getId(), aPicking);
                }
            }
        };
        print.setOnSucceeded((e) -> {
            if (statusSwitch.getSelectedToggle() != null) {
                filteredData.setPredicate(createDataFilterPredicate((ConstantUtil.STATUS_TOGGLE) statusSwitch.getSelectedToggle().getUserData()));
            }
            borderPane.setVisible(false);
            timeline.play();
            // This local shadows the field, and the sound depends only on whether `data` holds a
            // "New" row.
            boolean alert = false;
            for (PickingList pl : data) {
                if (pl.getStatus().equals("New")) {
                    alert = true;
                    break;
                }
            }
            soundAlert(alert);
        });
        print.setOnFailed((e) -> {
            LOGGER.log(Level.SEVERE, null, e.getSource().getException());
            // The exception message is shown as the dialog text.
            showError("Gagal Print", e.getSource().getException().getMessage());
            borderPane.setVisible(false);
            timeline.play();
        });
        new Thread(print).start();
    }

    /**
     * Reloads right away and restarts the minute timer.
     */
    @FXML
    protected void handleTombolRefreshAction(ActionEvent event) {
        homePane.setVisible(false);
        reloadPicking();
        timeline.play();
        homePane.setVisible(true);
    }

    /**
     * Prints by id through the one-argument printDO, then reloads the list after success.
     */
    protected void handlePrintDOAction(ActionEvent event) {
        timeline.stop();
        borderPane.setVisible(true);
        Task<Boolean> print = new Task<Boolean>() {

            @Override
            protected Boolean call() throws Exception {
                aPicking = FXMLDocumentController.this.pickings.stream().filter(
                        p -> Objects.equals(p.getId(), Integer.valueOf(((Button) event.getSource()).getId()))).findFirst().get();
                return warehouseServices.printDO(aPicking.getId());
            }
        };
        print.setOnSucceeded((e) -> {
            reloadPicking();
            timeline.play();
        });
        print.setOnFailed((e) -> {
            LOGGER.log(Level.SEVERE, null, e.getSource().getException());
            timeline.play();
        });
        new Thread(print).start();
    }

    /**
     * Prints without the busy view or stopping the timer; the result only reaches the log.
     */
    protected void printFromSimpanSilent(PickingList picking) {
        Task<Boolean> print = new Task<Boolean>() {

            @Override
            protected Boolean call() throws Exception {
                LOGGER.info(String.format("Printing picking [%d - %s]", picking.getId(), picking.getNomorPicking()));
                return warehouseServices.printDO(picking.getId(), picking);
            }
        };
        print.setOnSucceeded((e) -> {
            LOGGER.info(String.format("Picking printed [%d - %s]", picking.getId(), picking.getNomorPicking()));
        });
        print.setOnFailed((e) -> {
            LOGGER.log(Level.SEVERE, String.format("Printing failed [%d - %s]", picking.getId(), picking.getNomorPicking()), e.getSource().getException());
        });
        new Thread(print).start();
    }

    /**
     * Prints the current aPicking, read when the Task runs, while the timer is stopped.
     */
    protected void printFromSimpan() {
        timeline.stop();
        borderPane.setVisible(true);
        Task<Boolean> print = new Task<Boolean>() {

            @Override
            protected Boolean call() throws Exception {
                return warehouseServices.printDO(aPicking.getId(), aPicking);
            }
        };
        print.setOnSucceeded((e) -> {
            timeline.play();
        });
        print.setOnFailed((e) -> {
            LOGGER.log(Level.SEVERE, null, e.getSource().getException());
            showError("Gagal Print", e.getSource().getException().getMessage());
            timeline.play();
        });
        new Thread(print).start();
    }
}

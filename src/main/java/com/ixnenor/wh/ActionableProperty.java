/*
 * Turns a picking list's status string into on/off flags for its actions (validate, print DO,
 * picking, scan), and keeps a separate printed marker. Every check is an exact, case-sensitive
 * string match.
 */
package com.ixnenor.wh;

public class ActionableProperty {

    private Integer id;
    private String nomorPicking;
    private String status = "New";
    private Boolean doPrinted = false;

    public ActionableProperty(Integer id, String nomorPicking, String status) {
        this.id = id;
        this.nomorPicking = nomorPicking;
        this.status = status;
    }

    public void setDoPrinted(Boolean doPrinted) {
        this.doPrinted = doPrinted;
    }

    public boolean isDoPrinted() {
        return doPrinted;
    }

    /**
     * Validation is enabled only for statuses outside these six. For example, "Done" disables
     * validate and scan but enables DO printing and picking.
     */
    public boolean isValidateDisable() {
        return status.equals("New") || status.equals("In Queue") || status.equals("Saving") ||
                status.equals("Validating") || status.equals("Printing") || status.equals("Done");
    }

    public boolean isPrintDODisable() {
        return !status.equals("Done");
    }

    public boolean isPickingDisable() {
        // Picking is allowed only at "New" or "Done", so "Saving" disables it.
        return !status.equals("New") && !status.equals("Done");
    }

    public boolean isScanDisable() {
        return status.equals("Done");
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNomorPicking() {
        return nomorPicking;
    }

    public void setNomorPicking(String nomorPicking) {
        this.nomorPicking = nomorPicking;
    }


    @Override
    public String toString() {
        return "ActionableProperty{" +
                '}';
    }
}

/*
 * Holds one picking document: its number, item details, formatted date, company and partner names,
 * and an ActionableProperty that mirrors its status for the action flags. Identity is the id
 * alone, so equals and hashCode ignore every other field.
 */
package com.ixnenor.wh;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PickingList {
    private Integer id;
    private String nomorPicking;
    private String status="New";
    private List<PickingDetail> itemPickingId;
    private String tanggal;
    private String companyName;
    private String partnerName;

    private ActionableProperty actionableProperty;

    /**
     * The status initializer has already run, so the ActionableProperty starts at "New". The date
     * is kept only as text in dd/MM/yy HH:mm form.
     */
    public PickingList(Integer id,String nomorPicking, List<PickingDetail> itemPickingId, Date tanggal) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
        this.id = id;
        this.nomorPicking = nomorPicking;
        this.itemPickingId = itemPickingId;
        this.tanggal = sdf.format(tanggal);

        this.actionableProperty = new ActionableProperty(id, nomorPicking, status);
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

    public void setItemPickingId(List<PickingDetail> itemPickingId) {
        this.itemPickingId = itemPickingId;
    }

    public List<PickingDetail> getItemPickingId() {
        return itemPickingId;
    }

    /**
     * Adds to whichever list was given at construction or through the setter, so that list must be
     * non-null and modifiable.
     */
    public void addItemPickingId(PickingDetail pickingId) {
        this.itemPickingId.add(pickingId);
    }

    public String getStatus() {
        return status;
    }

    /**
     * Updates both copies of the status. After setActionableProperty, the new object keeps its own
     * status until the next call here.
     */
    public void setStatus(String status) {
        this.status = status;
        getActionableProperty().setStatus(status);
    }

    public String getTanggal() {
        return tanggal;
    }

    public void setTanggal(String tanggal) {
        this.tanggal = tanggal;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        // Strips an optional PT or CV prefix and keeps only the first alphanumeric word, so "PT.
        // Maju Jaya" gives "Maju". Whitespace is required before that word, so "PT.Maju" and "Acme
        // Corp" do not match and are stored unchanged.
        Pattern p = Pattern.compile("^(PT|CV|PT\\.|CV\\.)?\\s+([\\p{Alnum}]+).*");
        Matcher m = p.matcher(companyName);
        if(m.matches()) {
            this.companyName = m.group(2);
        } else {
            this.companyName = companyName;
        }
    }

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public ActionableProperty getActionableProperty() {
        return actionableProperty;
    }

    public void setActionableProperty(ActionableProperty actionableProperty) {
        this.actionableProperty = actionableProperty;
    }

    @Override
    public String toString() {
        return nomorPicking;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // With id 5 the hash is 53*7+5 = 376, and a null id gives 371.
        hash = 53 * hash + Objects.hashCode(this.id);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PickingList other = (PickingList) obj;
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }
}

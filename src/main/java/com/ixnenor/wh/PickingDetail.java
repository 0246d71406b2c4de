package com.ixnenor.wh;

/**
 * One operation line of a picking. It holds only its operation id until getAllPickingDetail fills
 * in product, name and quantities. qtyAsli keeps the done quantity as first loaded, so save writes
 * only the lines the user changed.
 */
public class PickingDetail {
    private Integer operationId;
    private String productId;
    private String name;
    private Integer qtyOrder;
    private Integer qtyDone;
    private Integer qtyAsli;

    public PickingDetail(Integer operationId) {
        this.operationId = operationId;
    }

    public Integer getOperationId() {
        return operationId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getQtyOrder() {
        return qtyOrder;
    }

    public void setQtyOrder(Integer qtyOrder) {
        this.qtyOrder = qtyOrder;
    }

    public Integer getQtyDone() {
        return qtyDone;
    }

    /**
     * No quantity, a negative one or one above the ordered quantity is refused.
     */
    public void setQtyDone(Integer qtyDone) {
        if (qtyDone == null || qtyDone < 0 || (qtyOrder != null && qtyDone > qtyOrder)) {
            throw new IllegalArgumentException("Qty lebih besar dari order atau minus: " + qtyDone);
        }
        if (this.qtyAsli == null) {
            this.qtyAsli = qtyDone;
        }
        this.qtyDone = qtyDone;
    }

    public Integer getQtyAsli() {
        return qtyAsli;
    }
}

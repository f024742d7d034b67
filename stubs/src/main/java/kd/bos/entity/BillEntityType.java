// Stand-in for the platform's bill entity type: a main entity type; a blank one names no entity.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private static final long serialVersionUID = 1L;

    public BillEntityType() {
    }
}

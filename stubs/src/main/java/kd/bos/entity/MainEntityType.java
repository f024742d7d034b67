// Stand-in for the platform's main entity type (a form's or a base data's type), made on demand by standin.Types.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}

// Stand-in's data model of a view: the platform's abstract form data model made concrete.
package standin.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class Model extends AbstractFormDataModel {
    public Model(String entityId) {
        super(entityId);
    }
}

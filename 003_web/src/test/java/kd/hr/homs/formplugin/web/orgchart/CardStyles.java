package kd.hr.homs.formplugin.web.orgchart;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.form.Host;

/** The product's preset card dimension and card contents, and a card style a person makes on its page. */
final class CardStyles {
    private CardStyles() {
    }

    static void presetCardContents() {
        DataStore.insert("homs_carddimension", "id", 1010L, "number", "1010", "name", new LocaleString("组织"), "enable", "1", "status", "C");
        DataStore.insert("homs_cardconfig", "id", 2001L, "number", "name", "name", new LocaleString("名称"), "index", 1,
                "carddimension", DataStore.find("homs_carddimension", 1010L), "entityidentifier", "haos_adminorgdetail",
                "fieldidentifier", "name", "sampledate", "销售部!Sales", "enable", "1", "status", "C");
        DataStore.insert("homs_cardconfig", "id", 2002L, "number", "orgcount", "name", new LocaleString("下级组织数"), "index", 2,
                "carddimension", DataStore.find("homs_carddimension", 1010L), "entityidentifier", "calculate_api",
                "fieldidentifier", "orgcount", "sampledate", "3", "enable", "1", "status", "C");
    }

    static BaseView openNew(String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return Host.open(parameter, null);
    }

    /** Fills a new card style of dimension 1010 for the root org, with the contents the card control sends back. */
    static void fill(BaseView page, String name, String number) {
        page.getModel().setValue("name", name);
        page.getModel().setValue("number", number);
        page.getModel().setValue("carddimension", 1010L);
        page.getModel().setValue("adminorg", 100000L);
        page.customEvent("customcontrolap", "edit", "1");
        page.customEvent("customcontrolap", "save", "[{\"cardcontentid\":\"2001\",\"beforecontent\":\"\",\"aftercontent\":\"\",\"rows\":\"1\","
                + "\"wordsize\":\"14\",\"bold\":1,\"xcoordinate\":10,\"ycoordinate\":10,\"wide\":120,\"high\":20,\"fontjustification\":\"left\",\"contentadaptation\":1},"
                + "{\"cardcontentid\":\"2002\",\"beforecontent\":\"下级\",\"aftercontent\":\"个\",\"rows\":\"1\",\"wordsize\":\"12\",\"bold\":0,"
                + "\"xcoordinate\":10,\"ycoordinate\":40,\"wide\":120,\"high\":20,\"fontjustification\":\"left\",\"contentadaptation\":1}]");
    }

    /** A person makes and saves an org card style; returns its id. */
    static long make(String name, String number) {
        BaseView page = openNew("homs_cardstyle");
        fill(page, name, number);
        if (!page.invokeOperation("save").isSuccess()) {
            throw new IllegalStateException("card style " + name + " was not saved");
        }
        return DataStore.select("homs_cardstyle", new QFilter("number", "=", number)).get(0).getLong("id");
    }

    /** A person fills a new chart style for the root org and picks the card style of its one dimension. */
    static BaseView fillChartStyle(String name, String number, long cardStyle) {
        BaseView page = openNew("homs_chartstyle");
        page.getModel().setValue("name", name);
        page.getModel().setValue("number", number);
        page.getModel().setValue("orgteam", 100000L);
        page.customEvent("customcontrolap", "cardstyleselect", "{\"carddimensionId\":\"1010\"}");
        kd.bos.mvc.list.ListView cards = (kd.bos.mvc.list.ListView) page.childViews.get(page.childViews.size() - 1);
        cards.selectRows(cardStyle);
        cards.returnAndClose(cards.getSelectedRows());
        return page;
    }
}

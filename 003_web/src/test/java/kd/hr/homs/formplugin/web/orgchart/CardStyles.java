package kd.hr.homs.formplugin.web.orgchart;

import kd.bos.bill.BillShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.DataStore;
import standin.form.Host;

/** The card and chart styles a person makes on their pages, from the product's preset card dimensions and card contents. */
final class CardStyles {
    private CardStyles() {
    }

    static BaseView openNew(String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return Host.open(parameter, null);
    }

    /**
     * One card content in the shape the card control sends. y places it vertically: 10 and 40
     * stack two 20-high rows with a 10 gap.
     */
    static String content(long id, int y, String before) {
        return "{\"cardcontentid\":\"" + id + "\",\"beforecontent\":\"" + before + "\",\"aftercontent\":\"\",\"rows\":\"1\",\"wordsize\":\"14\","
                + "\"bold\":1,\"xcoordinate\":10,\"ycoordinate\":" + y + ",\"wide\":120,\"high\":20,\"fontjustification\":\"left\",\"contentadaptation\":1}";
    }

    /** Fills a new card style of the dimension for the root org; the card control sends back its contents. */
    static void fill(BaseView page, String name, String number, long dimension) {
        page.getModel().setValue("name", name);
        page.getModel().setValue("number", number);
        page.getModel().setValue("carddimension", dimension);
        page.getModel().setValue("adminorg", 100000L);
        // The control sends edit before save. Dimension 1010 gets two contents and any other
        // dimension one, so the saved count depends on the dimension.
        page.customEvent("customcontrolap", "edit", "1");
        page.customEvent("customcontrolap", "save", dimension == 1010L
                ? "[" + content(2001L, 10, "") + "," + content(2002L, 40, "下级") + "]"
                : "[" + content(2101L, 10, "") + "]");
    }

    static void fill(BaseView page, String name, String number) {
        fill(page, name, number, 1010L);
    }

    /** A person makes and saves a card style on the form (homs_cardstyle or homs_position_cardstyle); returns its id. */
    static long make(String formId, String name, String number, long dimension) {
        // A failed save throws here, so a test stops at its setup rather than at a later lookup.
        BaseView page = openNew(formId);
        fill(page, name, number, dimension);
        if (!page.invokeOperation("save").isSuccess()) {
            throw new IllegalStateException("card style " + name + " was not saved");
        }
        // The id is always looked up in homs_cardstyle by number, whatever form saved it, so
        // numbers must not repeat within a test. get(0) throws when nothing matches.
        return DataStore.select("homs_cardstyle", new QFilter("number", "=", number)).get(0).getLong("id");
    }

    static long make(String name, String number) {
        return make("homs_cardstyle", name, number, 1010L);
    }

    /** A person fills a new chart style for the root org and picks the card style of its one dimension. */
    static BaseView fillChartStyle(String formId, String name, String number, long dimension, long cardStyle) {
        BaseView page = openNew(formId);
        page.getModel().setValue("name", name);
        page.getModel().setValue("number", number);
        page.getModel().setValue("orgteam", 100000L);
        // The event opens the card style list for the dimension sent. Returning the picked row
        // sets that dimension's card style and sends it back to the control.
        page.customEvent("customcontrolap", "cardstyleselect", "{\"carddimensionId\":\"" + dimension + "\"}");
        ListView cards = (ListView) page.childViews.get(page.childViews.size() - 1);
        cards.selectRows(cardStyle);
        cards.returnAndClose(cards.getSelectedRows());
        return page;
    }

    static BaseView fillChartStyle(String name, String number, long cardStyle) {
        return fillChartStyle("homs_chartstyle", name, number, 1010L, cardStyle);
    }
}

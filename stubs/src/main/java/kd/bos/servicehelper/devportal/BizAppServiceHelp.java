// Stand-in for the platform's app lookup: a form belongs to the app named by its number's prefix (homs_orgchart -> homs).
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNumber) {
        if (formNumber == null) {
            return null;
        }
        int cut = formNumber.indexOf('_');
        return cut > 0 ? formNumber.substring(0, cut) : formNumber;
    }
}

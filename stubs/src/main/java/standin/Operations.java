// Stand-in's operation host: runs an operation on data entities the platform's way and answers its result.
package standin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String entity, String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        result.setBillCount(dataEntities.length);
        for (DynamicObject obj : dataEntities) {
            act(operationKey, obj);
            result.addSuccessPkId(obj.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }

    /** The operation's own action. */
    private static void act(String operationKey, DynamicObject obj) {
        String key = operationKey.toLowerCase();
        if (key.startsWith("donothing")) {
            return;
        }
        switch (key) {
            case "save":
            case "saveandnew":
                DataStore.save(obj);
                break;
            case "delete":
                DataStore.delete(obj.getDataEntityType().getName(), java.util.Collections.singletonList(obj.getPkValue()));
                break;
            case "submit":
                obj.set("billstatus", "B");
                DataStore.save(obj);
                break;
            case "audit":
                obj.set("billstatus", "C");
                DataStore.save(obj);
                break;
            case "unaudit":
                obj.set("billstatus", "A");
                DataStore.save(obj);
                break;
            case "enable":
                obj.set("enable", "1");
                DataStore.save(obj);
                break;
            case "disable":
                obj.set("enable", "0");
                DataStore.save(obj);
                break;
            default:
                break;
        }
    }
}

/*
 * Tests the four handlers of the position consumer service against three seeded HR positions: 1
 * and 2 under admin org 10, and 3 under admin org 20. Each message is an hbp_mqmessage object
 * whose msgContent is a map serialised to Base64 by message(). The handlers are expected to set
 * enable or tobedisableflag only on the positions that the map selects. A message with no content,
 * or a null message, must leave the rows as they were.
 */
package kd.odc.homs.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.odc.homs.mservice.api.IPositionConsumerService;
import standin.DataStore;

class PositionConsumerServiceTest {
    private final IPositionConsumerService service = ServiceFactory.getService(IPositionConsumerService.class);

    @BeforeEach
    void seed() {
        // Reset and reseed before each test, because the handlers change the enable and flag
        // fields of these rows.
        DataStore.reset();
        DataStore.insert("hbpm_positionhr", "id", 1L, "adminorg", 10L, "enable", "1");
        DataStore.insert("hbpm_positionhr", "id", 2L, "adminorg", 10L, "enable", "1");
        DataStore.insert("hbpm_positionhr", "id", 3L, "adminorg", 20L, "enable", "1");
    }

    /**
     * Arguments come in name/value pairs; for example, message("boid", "10") gives the content
     * {boid="10"}. An odd number of arguments fails at namesAndValues[i + 1] with
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject message(Object... namesAndValues) {
        HashMap<String, Object> content = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            content.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        DynamicObject message = BusinessDataServiceHelper.newDynamicObject("hbp_mqmessage");
        message.set("msgContent", SerializationUtils.serializeToBase64(content));
        return message;
    }

    private static String field(long positionId, String name) {
        return DataStore.find("hbpm_positionhr", positionId).getString(name);
    }

    @Test
    void darkPositionsAreDisabledAndEnabled() {
        // Positions 1 and 3 are named and go to "0"; position 2 is not named and stays "1". This
        // shows that only listed ids change, whatever their org.
        service.disableDarkPosition(message("position", Arrays.asList(1L, 3L)));
        assertEquals("0", field(1L, "enable"));
        assertEquals("1", field(2L, "enable"));
        assertEquals("0", field(3L, "enable"));
        // Re-enabling only 3 shows that enabling is the reverse of disabling, position by
        // position.
        service.enableDarkPosition(message("position", Collections.singletonList(3L)));
        assertEquals("1", field(3L, "enable"));
    }

    @Test
    void aDisabledOrgDisablesItsPositions() {
        // The boid is given as the text "10" while the rows hold adminorg as the number 10, so the
        // handler must match the two. Org 20's position 3 must stay enabled.
        service.orgDisablePosition(message("boid", "10"));
        assertEquals("0", field(1L, "enable"));
        assertEquals("0", field(2L, "enable"));
        assertEquals("1", field(3L, "enable"));
    }

    @Test
    void anOrgChangeReachesThePositionsOnlyForSceneSub1110() {
        // With scenesub [1020] and no 1110, position 3's flag must stay unset. An unset text field
        // reads "" through getString.
        service.orgChangePosition(message("boid", 20L, "scenesub", Collections.singletonList(1020L), "tobedisableflag", true));
        assertEquals("", field(3L, "tobedisableflag"));
        // Here boid is an Integer (20) rather than a Long, and scenesub includes 1110, so the flag
        // value true must be stored as "1".
        service.orgChangePosition(message("boid", 20, "scenesub", Arrays.asList(1020L, 1110L), "tobedisableflag", true));
        assertEquals("1", field(3L, "tobedisableflag"));
        // A false flag with scene 1110 is stored as "0". Together with the case above, this shows
        // the flag follows the message and is not only ever set.
        service.orgChangePosition(message("boid", 20L, "scenesub", Collections.singletonList(1110L), "tobedisableflag", false));
        assertEquals("0", field(3L, "tobedisableflag"));
    }

    @Test
    void anEmptyMessageChangesNothing() {
        Map<String, Object> before = DataStore.find("hbpm_positionhr", 1L).values();
        // The first call gets a message object with no msgContent at all, and the second gets
        // null, so both kinds of empty input are covered.
        service.disableDarkPosition(BusinessDataServiceHelper.newDynamicObject("hbp_mqmessage"));
        service.orgDisablePosition(null);
        assertEquals(before, DataStore.find("hbpm_positionhr", 1L).values());
    }
}

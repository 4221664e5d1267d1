/*
 * Drives the entity-for-truncate bill through its view. Setting the chosen entity makes the form
 * look up a shard config whose number equals that entity number, and copy its reference, name and
 * number onto the bill. Clearing the entity empties the three fields again. The first test saves
 * and reloads to check stored values; the second reads the unsaved model when the only matching
 * config has another status.
 */
package yrpg.slm.rb.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static yrpg.slm.rb.TestData.save;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

/**
 * The entity-for-truncate form fills the shard config, name and number of the chosen entity.
 */
class Entity4TruncateEditTest {

    private static final String FORM = "yrpg_entity4truncate";

    @BeforeEach
    void boot() {
        Host.boot(1L, 0L);
    }

    @Test
    void choosingAnEntityFillsItsShardConfigAndClearingItClearsThem() {
        // The config's number equals the entity chosen below and its status is "2"; the second
        // test gives status "1" and expects nothing filled, so the lookup depends on both number
        // and status.
        DynamicObject config = save("bos_cbs_shard_config", "number", "yrpg_re_rebusinesslist", "name", "Retail shards",
                "configstatus", "2", "shardingfields", "yrpg_period");
        Host.BillView bill = Host.openBill(FORM, null);

        bill.model.setValue("yrpg_bosentity", "yrpg_re_rebusinesslist");
        bill.operate("save");

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.model.getDataEntity().getPkValue(), FORM);
        assertEquals(config.getPkValue(), saved.getDynamicObject("yrpg_shard_config").getPkValue());
        assertEquals("Retail shards", saved.getString("name"));
        assertEquals("yrpg_re_rebusinesslist", saved.getString("number"));

        Host.BillView again = Host.openBill(FORM, saved.getPkValue());
        again.model.setValue("yrpg_bosentity", null);
        again.operate("save");

        // After clearing and saving, the string fields come back as empty strings, while the
        // unsaved model in the second test reads them as null.
        DynamicObject cleared = BusinessDataServiceHelper.loadSingle(saved.getPkValue(), FORM);
        assertNull(cleared.getDynamicObject("yrpg_shard_config"));
        assertEquals("", cleared.getString("name"));
        assertEquals("", cleared.getString("number"));
    }

    @Test
    void anEntityWithoutAnEnabledShardConfigLeavesTheFieldsEmpty() {
        save("bos_cbs_shard_config", "number", "yrpg_exp_businesslist", "name", "Disabled", "configstatus", "1");
        Host.BillView bill = Host.openBill(FORM, null);

        bill.model.setValue("yrpg_bosentity", "yrpg_exp_businesslist");

        assertNull(bill.model.getValue("yrpg_shard_config"));
        assertNull(bill.model.getValue("name"));
        assertNull(bill.model.getValue("number"));
    }
}

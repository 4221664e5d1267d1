package yrpg.slm.rb.mservice;

import static yrpg.slm.rb.mservice.MatchFixture.TARGET;
import static yrpg.slm.rb.mservice.MatchFixture.ids;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The same rules run as the match job (CommonMatchService.execute → CommonMatchCalcul3Task).
 */
class MatchRulesJobTest extends MatchRulesTest {

    /**
     * Reruns every MatchRulesTest case through the job instead of the micro-service.
     */
    @Override
    void calculate(DynamicObject[] targets) {
        // These tests save no main task, so the main task number is empty.
        CommonMatchService.execute(ids(targets), Collections.singletonList("P1"), TARGET, "", 1);
    }
}

package com.synorio.headquarters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignInTest extends AppTestBase {

    @Test
    public void signInLeadsToBattlesList() throws Exception {
        BattlesListActivity_ list = signIn("Zlata");
        assertTrue(REGISTERUSER.getInstance(list).getUserId() > 0);
        assertEquals("Zlata", REGISTERUSER.getInstance(list).getUser().nickname);
    }
}

/*
 * Checks that the plug-in enables and runs commands when Citizens is present. Without Citizens,
 * the plug-in disables itself, its commands are unknown and no team gets created.
 */
package com.talrato;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void enablesWithCitizensAndRunsCommands() {
        Host host = new Host().run("join Alex", "op Alex", "as Alex /botteam create red");
        assertTrue(host.plugin().isEnabled());
        assertTrue(host.output().contains("TalraTo enabled successfully!"));
        assertTrue(host.plugin().getBotTeamRegistry().exists("red"));
    }

    @Test
    void disablesItselfWithoutCitizens() {
        // false starts the server without Citizens.
        Host host = new Host(false).run("join Alex", "op Alex", "as Alex /botteam create red");
        assertTrue(host.output().contains("Citizens plugin not found!"));
        assertFalse(host.plugin().isEnabled());
        assertTrue(host.output().contains("Unknown command: /botteam"));
        assertFalse(host.plugin().getBotTeamRegistry().exists("red"));
    }
}

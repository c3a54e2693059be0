/*
 * Checks the Tools form validators for names or models, registration numbers and phone numbers,
 * each against lists of accepted and rejected inputs.
 */
package com.rentelix.android.elbil.domain;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The form rules behind the profile, the vehicles and the owner search. */
public class ToolsTest {

    @Test
    public void namesMakesAndModels() {
        // Letters including Nordic ones, digits, spaces, hyphens and apostrophes are accepted.
        for (String ok : new String[] {"Tesla", "Model S", "e-Golf", "i3", "Bjørn Ærø-Ås", "O'Brien", "Kari Nordmann"}) {
            assertTrue(ok, Tools.isValidAuto(ok));
        }
        // Null, blank text, punctuation, markup characters and anything over 50 characters are
        // rejected.
        for (String bad : new String[] {null, "", "   ", "Tesla!", "<b>", "a;b", "x".repeat(51)}) {
            assertFalse(bad, Tools.isValidAuto(bad));
        }
    }

    @Test
    public void registrationNumbers() {
        // The rule is two ASCII letters and then four or five digits, in any case, with no spaces.
        for (String ok : new String[] {"EL12345", "el12345", "AB1234"}) {
            assertTrue(ok, Tools.isValidReg(ok));
        }
        for (String bad : new String[] {null, "", "EL 12345", "E12345", "EL123", "EL123456", "12EL345", "ÆØ12345"}) {
            assertFalse(bad, Tools.isValidReg(bad));
        }
    }

    @Test
    public void phoneNumbers() {
        // The rule is eight digits, with optional spaces and an optional +47 or 0047 prefix.
        for (String ok : new String[] {"91234567", "912 34 567", "+47 91234567", "004791234567"}) {
            assertTrue(ok, Tools.isValidPhone(ok));
        }
        // Seven or nine digits, another country prefix or trailing letters all fail.
        for (String bad : new String[] {null, "", "1234567", "912345678", "+46 91234567", "9123456a", "+4791234567x"}) {
            assertFalse(bad, Tools.isValidPhone(bad));
        }
    }
}

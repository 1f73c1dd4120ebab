/*
 * Checks the mapper MainApplication sets up: field names lose their m prefix and turn camel case
 * into snake case both ways, and type ids are accepted for a collection but refused for
 * java.io.File.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnakeCaseNamingStrategyTest {

    public static class Profile {
        /**
         * mFirstName shows the prefix being dropped; mode starts with m but has no capital after
         * it, so it must stay unchanged.
         */
        public String mFirstName = "Ada";
        public String mode = "on";
    }

    @After
    public void end() throws Exception {
        // Clears the statics a fresh process would not have, so the next test starts like a new
        // app.
        AppHost.endProcess();
    }

    @Test
    public void memberPrefixIsDroppedAndCapitalsBecomeUnderscores() throws Exception {
        // The mapper as MainApplication.onCreate set it up.
        ObjectMapper mapper = MainApplication.getMapper();
        assertEquals("{\"first_name\":\"Ada\",\"mode\":\"on\"}", mapper.writeValueAsString(new Profile()));
        assertEquals("Bo", mapper.readValue("{\"first_name\":\"Bo\"}", Profile.class).mFirstName);
    }

    @Test
    public void typeIdsMayNameOnlyTheAppsOwnClassesAndCollections() throws Exception {
        ObjectMapper mapper = MainApplication.getMapper();
        assertEquals(Arrays.asList("a"), mapper.readValue("[\"java.util.ArrayList\",[\"a\"]]", Object.class));
        try {
            // A type id naming a class outside the app must make reading fail with
            // JsonMappingException.
            mapper.readValue("[\"java.io.File\",\"/tmp\"]", Object.class);
            fail("made a class outside the app from a type id");
        } catch (JsonMappingException expected) {
        }
    }
}

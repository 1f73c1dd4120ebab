package app.core;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.junit.Test;

public class SnakeCaseNamingStrategyTest {

    public static class Profile {
        public String mFirstName = "Ada";
        public String mode = "on";
    }

    /** The mapper as MainApplication.onCreate sets it up. */
    private static ObjectMapper appMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setPropertyNamingStrategy(new SnakeCaseNamingStrategy());
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    @Test
    public void memberPrefixIsDroppedAndCapitalsBecomeUnderscores() throws Exception {
        ObjectMapper mapper = appMapper();
        assertEquals("{\"first_name\":\"Ada\",\"mode\":\"on\"}", mapper.writeValueAsString(new Profile()));
        assertEquals("Bo", mapper.readValue("{\"first_name\":\"Bo\"}", Profile.class).mFirstName);
    }
}

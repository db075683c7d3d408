/*
 * Holds one shared Jackson ObjectMapper that ignores unknown JSON properties when reading, instead
 * of failing on them.
 */
package app.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class JsonMapper {

    private static final ObjectMapper mapper = new ObjectMapper()
                                                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getMapper() {
        return mapper;
    }

}

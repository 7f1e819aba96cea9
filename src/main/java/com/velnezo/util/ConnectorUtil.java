package com.velnezo.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ConnectorUtil {

    /**
     * Mapper for the JSON the plug-in stores
     */
    public static ObjectMapper createObjectMapper() {
        return createObjectMapper(false);
    }

    /**
     * @param lenient true for JSON exchanged with outside services: unknown properties are ignored
     */
    public static ObjectMapper createObjectMapper(boolean lenient) {
        ObjectMapper objectMapper = new ObjectMapper();
        if (lenient) {
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return objectMapper;
    }
}
